package soot;

import soot.HjToJimple.HjSingletons;

/**
 * The HJ type complex: a pair of doubles. HjComplexTransformer splits its values into
 * real and imaginary doubles before code is generated.
 */
public class ComplexDoubleType extends Type {
    public static ComplexDoubleType v() {
        // One instance per Soot context, so a reset of G makes a new one.
        return HjSingletons.get(ComplexDoubleType.class, ComplexDoubleType::new);
    }

    public String toString() {
        return "complex";
    }
}

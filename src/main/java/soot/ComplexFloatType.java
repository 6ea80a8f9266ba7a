package soot;

import soot.HjToJimple.HjSingletons;

/**
 * The HJ type complex32: a pair of floats. HjComplexTransformer splits its values into
 * real and imaginary floats before code is generated.
 */
public class ComplexFloatType extends Type {
    public static ComplexFloatType v() {
        // One instance per Soot context, so a reset of G makes a new one.
        return HjSingletons.get(ComplexFloatType.class, ComplexFloatType::new);
    }

    public String toString() {
        return "complex32";
    }
}

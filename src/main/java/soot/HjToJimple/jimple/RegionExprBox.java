package soot.HjToJimple.jimple;

import soot.jimple.internal.InvokeExprBox;

/**
 * The box of a region statement's region expression. It prints as the expression.
 */
public class RegionExprBox extends InvokeExprBox {
    public RegionExprBox(Region value) {
        super(value);
    }

    /**
     * Prints the region's own text, such as "AsyncRegion Exit".
     */
    public String toString() {
        return getValue().toString();
    }
}

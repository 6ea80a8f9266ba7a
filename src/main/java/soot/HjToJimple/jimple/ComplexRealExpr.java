package soot.HjToJimple.jimple;

import soot.Value;

/**
 * Represents a Jimple complex Real accessor expr over <left, right>.
 */
@SuppressWarnings("serial")
public class ComplexRealExpr extends ComplexAccessorExpr {

	/**
	 * Builds a new ComplexRealExpr from the current box values, so a clone keeps the "real" kind.
	 */
	public ComplexRealExpr(Value left, Value right) {
		super(left, right);
	}

	/**
	 * The clone is rebuilt from the values now in the boxes, not from the boxes themselves.
	 */
	public Object clone() {
		return new ComplexRealExpr(leftValBox.getValue(), rightValBox.getValue());
	}

	public String getKind() {
		return "real";
	}
}

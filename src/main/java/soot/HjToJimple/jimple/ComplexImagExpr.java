package soot.HjToJimple.jimple;

import soot.Value;

/**
 * Represents a Jimple complex Imagnary accessor expr over <left, right>.
 */

@SuppressWarnings("serial")
public class ComplexImagExpr extends ComplexAccessorExpr {

	public ComplexImagExpr(Value left, Value right) {
		super(left, right);
	}

	/**
	 * The clone is rebuilt from the values now in the boxes, not from the boxes themselves.
	 */
	public Object clone() {
		return new ComplexImagExpr(leftValBox.getValue(), rightValBox.getValue());
	}

	public String getKind() {
		return "imag";
	}
}

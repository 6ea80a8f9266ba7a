/*
 * Return statement that carries a value and prints as "async return" followed by that value, in
 * both toString forms.
 */
package soot.HjToJimple.jimple;

import soot.UnitPrinter;
import soot.Value;
import soot.jimple.internal.JReturnStmt;

public class HjFutureReturnStmt extends JReturnStmt implements HjFutureReturn{
	public HjFutureReturnStmt(Value v) {
		super(v);
	}
	public String toString() {
        return "async return " + getOpBox().getValue();
    }
 
    public void toString(UnitPrinter up) {
    	up.literal(toString());
    }
 
}

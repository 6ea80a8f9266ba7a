/*
 * Void return statement that prints with an "async " prefix; getOp gives null because there is no
 * returned value.
 */
package soot.HjToJimple.jimple;

import soot.UnitPrinter;
import soot.Value;
import soot.jimple.internal.JReturnVoidStmt;

public class HjFutureReturnVoidStmt extends JReturnVoidStmt implements HjFutureReturn {

   
	public String toString() {
        return "async " + super.toString();
    }
 
    public void toString(UnitPrinter up) {
    	up.literal(toString());
    }
 
    public Value getOp(){
    	return null;
    }
}

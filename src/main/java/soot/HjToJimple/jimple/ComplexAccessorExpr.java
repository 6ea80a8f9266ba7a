/*
 * Base for expressions that transfer one value into another. The right value is the only use box
 * and the left value the only def box, each wrapped in an HjValueBox. Subclasses supply getKind,
 * which drives both toString and entryType; for example, a kind K with right value x prints as
 * K(x).
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.RefType;
import soot.Type;
import soot.Value;
import soot.util.Switch;

public abstract class ComplexAccessorExpr extends HjRegionEntry {
	
	protected HjValueBox leftValBox, rightValBox;
	
	public ComplexAccessorExpr(Value leftLocal, Value rightLocal) {
	   this.leftValBox = new HjValueBox(leftLocal);
	   this.rightValBox = new HjValueBox(rightLocal);
	}

	public Value getLeftLocal() { return this.leftValBox.getValue(); }
    public Value getRightLocal() { return this.rightValBox.getValue(); }

    public List getUseBoxes() { 
       return Collections.singletonList(rightValBox);
    }
    
    public List getDefBoxes() { 
       return Collections.singletonList(leftValBox);
    }

    public Type getType() { return RefType.v(); }
    
    /**
     * The body is empty, so a Switch applied to these expressions receives no callback.
     */
    public void apply(Switch sw) { }
    
    public abstract String getKind();
    
    public String toString() {
	return getKind() + "(" + rightValBox.getValue() + ")";
    }
	
	public String entryType() { return "complex " + getKind() + " "; }
	
}

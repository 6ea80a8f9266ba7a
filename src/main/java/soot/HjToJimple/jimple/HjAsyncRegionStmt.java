/*
 * Wraps an async region in a statement that assigns the region's result. The returned value is the
 * left operand and the region expression is the right operand, so the value box is the only def.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.RSTNode;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.jimple.Stmt;

public class HjAsyncRegionStmt extends HjRegion1TStmt implements AsyncRegionStmt {
    protected ValueBox retValueBox;

    public HjAsyncRegionStmt(Region c) {
        super(c);
    }

    public HjAsyncRegionStmt(Region c, Value retValue) {
        super(c);
        this.retValueBox = new HjValueBox(retValue);
    }

    /**
     * Passes the connect and label statements, the RST node and the scratch value up to the
     * superclass, then boxes the return value.
     */
    public HjAsyncRegionStmt(Region c, Value retValue, Stmt connectStmt, Stmt labelStmt, RSTNode rstNode, int scratchVal) {
        super(c, connectStmt, labelStmt, rstNode, scratchVal);

        this.retValueBox = new HjValueBox(retValue);
    }

    public ValueBox getLeftOpBox() {
        return retValueBox;
    }

    public ValueBox getRightOpBox() {
        return regionExprBox;
    }

    public Value getLeftOp() {
        return retValueBox.getValue();
    }

    public Value getRightOp() {
        return regionExprBox.getValue();
    }

    public List getDefBoxes() {
        ArrayList defBoxes = new ArrayList();
        defBoxes.add(retValueBox);
        return defBoxes;
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        // The copy reuses the region expression, the return value, the connect and label
        // statements and the RST node rather than cloning them.
        return new HjAsyncRegionStmt((Region) this.regionExprBox.getValue(), this.retValueBox.getValue(), connectStmt, labelStmt, rstNode, scratchVal);
    }

    public String toString() {
        // Prints as the return value and " = " followed by the superclass text.
        return "" + retValueBox.getValue() + " = " + super.toString();
    }

    public void toString(UnitPrinter up) {
        up.literal(this.toString());
    }
}

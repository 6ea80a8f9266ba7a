package soot.HjToJimple.util;

import soot.Unit;
import soot.UnitBox;
import soot.UnitPrinter;
import soot.jimple.Stmt;

/**
 * The back edge from a loop region's exit to its entry. A region statement derives it afresh from
 * its connected entry on each request, so the box does not register itself with its target.
 */
public class HjUnitBox implements UnitBox
{
    private Unit unit;

    public HjUnitBox(Stmt target)
    {
        unit = target;
    }

    public void setUnit(Unit unit)
    {
        this.unit = unit;
    }

    public Unit getUnit()
    {
        return unit;
    }

    public boolean canContainUnit(Unit unit)
    {
        // Only statements can be targets.
        return unit instanceof Stmt;
    }

    /**
     * Always a branch target, so printing labels the target statement.
     */
    public boolean isBranchTarget()
    {
        return true;
    }

    public void toString(UnitPrinter up)
    {
        up.unitRef(unit, true);
    }
}

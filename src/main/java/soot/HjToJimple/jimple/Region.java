package soot.HjToJimple.jimple;

import java.util.List;

import soot.jimple.InvokeExpr;

/**
 * A region expression: the value a region statement holds. It stands in as the statement's invoke
 * expression.
 */
public interface Region extends InvokeExpr {
    /**
     * For regions this is always empty (see HjRegionExpr).
     */
    public List getDefBoxes();
}

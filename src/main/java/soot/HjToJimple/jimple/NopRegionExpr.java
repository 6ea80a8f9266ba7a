package soot.HjToJimple.jimple;

import soot.Value;

/**
 * A label region carrying a value, for example the readiness condition of a task.
 */
public interface NopRegionExpr extends RegionEntry {
    /**
     * Nop regions never become nodes of the region tree or the region graph.
     */
    public Value getNopValue();

    public void setNopValue(Value nopValue);
}

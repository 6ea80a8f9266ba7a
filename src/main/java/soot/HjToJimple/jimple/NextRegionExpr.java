package soot.HjToJimple.jimple;

/**
 * Entry of a next region; a next with a single block spans to its exit.
 */
public interface NextRegionExpr extends RegionEntry {
    /** Identifies the next operation, so that a single block runs once per phase. */
    public String getNextOperationId();
}

package soot.HjToJimple.jimple;

/**
 * A region statement that may carry a label statement, which splits the region: the code before
 * the label is the readiness test of the task, the code after it the task body.
 */
public interface Region1TStmt extends RegionStmt {
    /** The label, or null when the region has none. */
    public RegionStmt getLabel();
}

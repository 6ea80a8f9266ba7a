package soot.HjToJimple.jimple;

/**
 * Marker type for the statement of a signal region.
 */
public interface SignalRegionStmt extends RegionStmt {

}

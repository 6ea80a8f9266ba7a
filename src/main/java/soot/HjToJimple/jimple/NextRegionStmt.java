package soot.HjToJimple.jimple;

/**
 * Marker type for the statement of a next region.
 */
public interface NextRegionStmt extends RegionStmt {

}

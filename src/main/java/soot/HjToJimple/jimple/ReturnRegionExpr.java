package soot.HjToJimple.jimple;

/**
 * Marker type for the entry of a return region.
 */
public interface ReturnRegionExpr extends RegionEntry {

}

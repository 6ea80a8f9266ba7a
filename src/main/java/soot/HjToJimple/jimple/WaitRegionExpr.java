package soot.HjToJimple.jimple;

/**
 * Marker type for the entry of a wait region.
 */
public interface WaitRegionExpr extends RegionEntry {

}

package soot.HjToJimple.jimple;

/**
 * Marker type for the entry of a signal region.
 */
public interface SignalRegionExpr extends RegionEntry {

}

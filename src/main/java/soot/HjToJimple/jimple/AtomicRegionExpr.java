/*
 * Region entry for atomic regions; adds only Switch dispatch through apply.
 */
package soot.HjToJimple.jimple;

import soot.util.Switch;

public interface AtomicRegionExpr extends RegionEntry {
	public void apply(Switch sw);
}

package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.RefType;
import soot.Type;

/**
 * The exit of a region. It prints as its entry's kind followed by "Region Exit", for example
 * "AsyncRegion Exit".
 */
public class HjRegionExit extends HjRegionExpr implements RegionExit {
	protected RegionEntry regionEntry;

	public HjRegionExit(RegionEntry entry) {
		this.regionEntry = entry;
	}

	public RegionEntry getEntry() {
		return regionEntry;
	}

	public void setEntry(RegionEntry entry) {
		this.regionEntry = entry;
	}

	public List getUseBoxes() {
		return Collections.emptyList();
	}

	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		// The copy points at the same entry, whose exit still refers to the original.
		return new HjRegionExit(regionEntry);
	}

	public String toString() {
		// Needs the entry to be set; equivHashCode also relies on this text.
		return regionEntry.entryType() + "Region Exit";
	}
}

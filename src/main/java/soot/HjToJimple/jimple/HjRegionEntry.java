package soot.HjToJimple.jimple;

/**
 * Base of the region entry expressions: holds the link to the exit.
 */
public abstract class HjRegionEntry extends HjRegionExpr implements RegionEntry {
	protected RegionExit regionExit;

	/**
	 * The exit stays null until setExit links it.
	 */
	public HjRegionEntry() {
	}

	public HjRegionEntry(RegionExit regionExit) {
		this.regionExit = regionExit;
	}

	public RegionExit getExit() {
		return regionExit;
	}

	public void setExit(RegionExit exit) {
		this.regionExit = exit;
	}
}

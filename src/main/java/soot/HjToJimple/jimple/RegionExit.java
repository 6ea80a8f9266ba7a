package soot.HjToJimple.jimple;

/**
 * The exit of a region, linked to its entry.
 */
public interface RegionExit extends Region {
    /**
     * HjRegionExit prints through its entry, so this must be set first.
     */
    public RegionEntry getEntry();

    public void setEntry(RegionEntry entry);
}

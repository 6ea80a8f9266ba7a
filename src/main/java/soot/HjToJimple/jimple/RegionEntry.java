package soot.HjToJimple.jimple;

/**
 * The entry of a region, linked to its exit.
 */
public interface RegionEntry extends Region {
    /** The kind of region, for example "Async"; it prefixes the printed entry and exit. */
    public String entryType();

    /**
     * HjRegionEntry leaves this null until it is linked.
     */
    public RegionExit getExit();

    public void setExit(RegionExit exit);
}

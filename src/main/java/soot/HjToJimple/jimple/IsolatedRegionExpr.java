package soot.HjToJimple.jimple;

import java.util.List;

/**
 * Entry of an isolated region over a list of objects (HjObject); an empty list isolates globally.
 */
public interface IsolatedRegionExpr extends RegionEntry {
    /**
     * A raw list whose elements are HjObject.
     */
    public List getObjects();

    public void setObjects(List hjObjects);
}

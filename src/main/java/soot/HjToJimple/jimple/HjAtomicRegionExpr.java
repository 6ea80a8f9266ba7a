/*
 * Models the entry of an atomic region, which has no operands, so it reports no uses and its clone
 * keeps only the region exit.
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.RefType;
import soot.Type;

public class HjAtomicRegionExpr extends HjRegionEntry implements AtomicRegionExpr {

    public HjAtomicRegionExpr() {
        super();
    }

    public HjAtomicRegionExpr(RegionExit regionExit) {
        super();
        this.regionExit = regionExit;
    }

    public List getUseBoxes() {
        // Returns the immutable empty list from Collections, so callers cannot add to it.
        return Collections.emptyList();
    }

    @Override
    public Type getType() {
        return RefType.v();
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        return new HjAtomicRegionExpr(regionExit);
    }

    public String toString() {
        return entryType() + "Region Entry";
    }

    public String entryType() {
        return "Atomic";
    }
}

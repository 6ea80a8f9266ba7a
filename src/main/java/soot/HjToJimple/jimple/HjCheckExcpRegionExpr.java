/*
 * Models the entry of a region checked for exceptions, tagged as a main, catch or finally region.
 * It links to the catch and finally region statements and to their statement generators. It has no
 * operands, so it reports no uses. Every link is a plain field that accessors set and read.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.RefType;
import soot.Type;

public class HjCheckExcpRegionExpr extends HjRegionEntry implements CheckExcpRegionExpr {

    /** The catch and final generators. */
    private ExcpStmtGenerator catchGen, finalGen;

    /** The catch and final region. */
    private RegionStmt catchRegionStmt, finalRegionStmt;

    /**
     * New entries are main regions until setRegionType changes them; for each of the three types,
     * exactly one of the is checks is true.
     */
    private ExcpRegionType excpRegionType = ExcpRegionType.MAIN;

    public HjCheckExcpRegionExpr() {
        super();
    }

    public HjCheckExcpRegionExpr(RegionExit regionExit) {
        super();
        this.regionExit = regionExit;
    }

    public ExcpRegionType getRegionType() {
        return excpRegionType;
    }

    public void setRegionType(ExcpRegionType type) {
        excpRegionType = type;
    }

    public boolean isMainRegion() {
        return excpRegionType == ExcpRegionType.MAIN;
    }

    public boolean isCatchRegion() {
        return excpRegionType == ExcpRegionType.CATCH;
    }

    public boolean isFinalRegion() {
        return excpRegionType == ExcpRegionType.FINALLY;
    }

    public RegionStmt getCatchRegion() {
        return catchRegionStmt;
    }

    public void setCatchRegion(RegionStmt region) {
        catchRegionStmt = region;
    }

    public RegionStmt getFinalRegion() {
        return finalRegionStmt;
    }

    public void setFinalRegion(RegionStmt region) {
        finalRegionStmt = region;
    }

    public ExcpStmtGenerator getCatchGenerator() {
        return catchGen;
    }

    public void setCatchGenerator(ExcpStmtGenerator gen) {
        catchGen = gen;
    }

    public ExcpStmtGenerator getFinalGenerator() {
        return finalGen;
    }

    public void setFinalGenerator(ExcpStmtGenerator gen) {
        finalGen = gen;
    }

    @Override
    public Type getType() {
        return RefType.v();
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        // The clone shares the region exit, the catch and finally regions and the generators.
        HjCheckExcpRegionExpr copy = new HjCheckExcpRegionExpr(regionExit);
        copy.excpRegionType = excpRegionType;
        copy.catchRegionStmt = catchRegionStmt;
        copy.finalRegionStmt = finalRegionStmt;
        copy.catchGen = catchGen;
        copy.finalGen = finalGen;
        return copy;
    }

    public List getUseBoxes() {
        // Returns a new mutable empty list on each call, unlike the atomic entry.
        return new ArrayList();
    }

    public String toString() {
        return entryType() + "Region Entry";
    }

    public String entryType() {
        return "Check Excp ";
    }
}

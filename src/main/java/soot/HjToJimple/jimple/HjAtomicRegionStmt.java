/*
 * Statement form of an atomic region, adding nothing to HjRegionStmt.
 */
package soot.HjToJimple.jimple;

public class HjAtomicRegionStmt extends HjRegionStmt implements AtomicRegionStmt {

    public HjAtomicRegionStmt(Region c) {
        super(c);
    }
}

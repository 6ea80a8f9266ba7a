/*
 * Statement form of an at-each region, adding nothing to HjRegionStmt.
 */
package soot.HjToJimple.jimple;

public class HjAtEachRegionStmt extends HjRegionStmt implements AtEachRegionStmt {
    public HjAtEachRegionStmt(Region c) {
        super(c);
    }
}

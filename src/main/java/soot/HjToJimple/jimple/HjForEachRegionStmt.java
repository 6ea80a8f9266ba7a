/*
 * Region statement for a ForEach region, built from the given region.
 */
package soot.HjToJimple.jimple;

public class HjForEachRegionStmt extends HjRegionStmt implements ForEachRegionStmt {
	public HjForEachRegionStmt(Region region) {
		super(region);
	}
}

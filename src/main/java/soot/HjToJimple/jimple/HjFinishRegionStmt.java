/*
 * Region statement for a finish region, built from the given region.
 */
package soot.HjToJimple.jimple;

public class HjFinishRegionStmt extends HjRegionStmt implements FinishRegionStmt {
	public HjFinishRegionStmt(Region region) {
		super(region);
	}
}

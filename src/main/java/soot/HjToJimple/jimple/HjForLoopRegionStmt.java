/*
 * Statement for a for-loop region; the superclass constructor takes the Region.
 */
package soot.HjToJimple.jimple;

public class HjForLoopRegionStmt extends HjRegionStmt implements
		ForLoopRegionStmt {
	public HjForLoopRegionStmt(Region c) {
		super(c);
	}
}

/*
 * An RSTNode_c for foreach regions carrying two flags that default to false. The overloaded
 * methods read a flag when called without an argument and write it when given a boolean.
 */
package soot.HjToJimple.util;

import soot.HjToJimple.jimple.RegionStmt;

public class ForEachNode_c extends RSTNode_c implements ForEachNode {
	private boolean needFinishLabel, isMutatable;
	
	public ForEachNode_c(RegionStmt regionStmt) {
		super(regionStmt);
	}
	
	
	public ForEachNode_c(RegionStmt regionStmt, RSTNode parentNode) {
		super(regionStmt, parentNode);
	}

	public boolean needFinishLabel() {
		return needFinishLabel;
	}

	public boolean isMutatable() {
		return isMutatable;
	}

	public void needFinishLabel(boolean value) {
		needFinishLabel = value;
	}
	
	public void isMutatable(boolean value) {
		isMutatable = value;
	}
}

/*
 * Region entry for exception-checked code, tagged by ExcpRegionType as a main, catch or finally
 * region. It can hold statement generators and region statements for its catch and finally parts.
 * The isMainRegion, isCatchRegion and isFinalRegion queries report which kind of region it is.
 */
package soot.HjToJimple.jimple;

import soot.util.Switch;

public interface CheckExcpRegionExpr extends RegionEntry {

	public void apply(Switch sw);

	public ExcpRegionType getRegionType();

	public void setRegionType(ExcpRegionType excpRegionType);

	public boolean isMainRegion();

	public boolean isCatchRegion();

	public boolean isFinalRegion();

	public ExcpStmtGenerator getCatchGenerator();

	public void setCatchGenerator(ExcpStmtGenerator cExp);

	public ExcpStmtGenerator getFinalGenerator();

	public void setFinalGenerator(ExcpStmtGenerator fExp);

	public RegionStmt getCatchRegion();

	public void setCatchRegion(RegionStmt excpRegion);

	public RegionStmt getFinalRegion();

	public void setFinalRegion(RegionStmt excpRegion);

	/**
	 * The three region kinds that the three is-region queries distinguish.
	 */
	public static enum ExcpRegionType {
		MAIN, CATCH, FINALLY
	};

}

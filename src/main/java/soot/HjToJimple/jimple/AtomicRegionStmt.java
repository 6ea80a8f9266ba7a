/*
 * Statement type for atomic regions; adds no members to RegionStmt.
 */
package soot.HjToJimple.jimple;

public interface AtomicRegionStmt extends RegionStmt {

}

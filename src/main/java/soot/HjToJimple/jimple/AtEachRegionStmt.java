/*
 * Statement type for at-each regions; adds no members to RegionStmt.
 */
package soot.HjToJimple.jimple;

public interface AtEachRegionStmt extends RegionStmt {

}

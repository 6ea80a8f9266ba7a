/*
 * Marker type: a region statement that declares no members of its own.
 */
package soot.HjToJimple.jimple;

public interface ForEachRegionStmt extends RegionStmt {

}

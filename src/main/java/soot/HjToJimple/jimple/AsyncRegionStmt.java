/*
 * Statement type for async regions that is both a Region1TStmt and a Jimple DefinitionStmt.
 */
package soot.HjToJimple.jimple;

import soot.jimple.DefinitionStmt;

public interface AsyncRegionStmt extends Region1TStmt, DefinitionStmt {

}

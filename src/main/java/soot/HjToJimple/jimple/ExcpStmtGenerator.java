/*
 * Callbacks that append generated catch and final statements to a caller-supplied list, creating
 * any locals through the LocalGenerator.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.LocalGenerator;
import soot.jimple.Stmt;

public interface ExcpStmtGenerator {
	
	public void genCatchStmts(LocalGenerator lg, List<Stmt> retList);
	
	public void genFinalStmts(LocalGenerator lg, List<Stmt> retList);

}

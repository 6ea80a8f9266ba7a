/*
 * Extends InvokeExpr with methods that yield one Stmt or a list of Stmts, optionally given an
 * extra Value, with list forms taking a LocalGenerator.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.LocalGenerator;
import soot.Value;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;

public interface HjOperator extends InvokeExpr {
    List getUseBoxes();
    List getDefBoxes();
    Stmt generateStmt();
    List<Stmt> generateStmts(LocalGenerator lg);
    Stmt generateStmt(Value extValue);
    List<Stmt> generateStmts(Value extValue, LocalGenerator lg);
    String toString();
}

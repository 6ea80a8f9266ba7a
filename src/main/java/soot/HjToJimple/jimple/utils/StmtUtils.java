package soot.HjToJimple.jimple.utils;

import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.jimple.Stmt;

public class StmtUtils {

  /**
   * Replaces a statement with a list of statements while keeping the same position in the units list.
   */
  public static void replaceStmt(Body body, Stmt stmt, List<Stmt> lStmt) {
    // Inserting each statement before stmt keeps lStmt's order. stmt is removed last so it can
    // anchor every insert; an empty list only removes it.
    Iterator<Stmt> stmtIter = lStmt.iterator();
    while(stmtIter.hasNext())
      body.getUnits().insertBefore(stmtIter.next(), stmt);
    body.getUnits().remove(stmt);
  }
  
}

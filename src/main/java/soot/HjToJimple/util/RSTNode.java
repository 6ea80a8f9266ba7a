/*
 * Declares a tree node tied to either a statement or a method, with type tests for each construct,
 * a parent link and a child list. It also has sets of defined, used and early-used locals computed
 * against a Body, a loop domain, a RegionStmt and an attached CFGNode. setNodeValue has one
 * overload for a statement and one for a method, matching getNodeStmt and getNodeMethod.
 */
package soot.HjToJimple.util;

import java.util.List;
import java.util.Set;

import soot.Body;
import soot.HjToJimple.jimple.RegionStmt;
import soot.Local;
import soot.SootMethod;
import soot.jimple.Stmt;

public interface RSTNode {
  
  public boolean isMethodNode();
  
  public boolean isRegionNode();
  
  public boolean isForEachNode();
  
  public boolean isForLoopNode();
  
  public boolean isFinishNode();
  
  public boolean isAsyncNode();

  public boolean isLabeledForLoopNode();

  public boolean isAtEachNode();

  public boolean isAtomicNode();

  public boolean isNextNode();

  public boolean isHjOperator();

  public LoopDomain getLoopDomains();
    
  public Set<Local> collectDefs(Body body);

  public Set<Local> collectUses(Body body);

  public Set<Local> collectEarlyUses(Body body);
  
  public boolean hasSubNode(RSTNode subNode);
  
  public void addSubNode(RSTNode subNode);
  
  public void addSubNodes(List<RSTNode> subNodes);
  
  public void clearSubNodes();
  
  public List<RSTNode> getSubNodes();

  public void setSubNodes(List<RSTNode> subNodes);
  
  public Stmt getNodeStmt();
  
  public RegionStmt getRegionStmt();
  
  public SootMethod getNodeMethod();

  public void setNodeValue(Stmt stmt);
  
  public void setNodeValue(SootMethod method);

  public RSTNode getParent();
  
  public void setParent(RSTNode parent);
  
  public CFGNode getRCFG();
  
  public void setRCFG(CFGNode rcfg);
  
  /**
   * The string representation of the node.
   */
  public String toString();

}

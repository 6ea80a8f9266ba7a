/*
 * Interface for a control-flow node holding one Jimple statement with incoming and outgoing node
 * lists, kind tests, successor and predecessor statements built from an inverse graph, and branch
 * rebuilding driven by a post-dominator finder.
 */
package soot.HjToJimple.util;

import java.util.List;

import soot.Body;
import soot.jimple.Stmt;
import soot.toolkits.graph.InverseGraph;
import soot.toolkits.graph.MHGPostDominatorsFinder;
import soot.toolkits.scalar.Pair;

public interface CFGNode{
    
    Stmt getNodeStmt();
    void setNodeStmt(Stmt s);
    
    /**
     * Single-node accessors sit beside the list forms below.
     */
    CFGNode getIn();
    
    CFGNode getOut();
    
    int getNumOfIns();
    int getNumOfOuts();
    
    List<CFGNode> getIns();
    List<CFGNode> getOuts();
    
    void clearIns();
    void clearOuts();
    
    void addIn(CFGNode in);
    void addOut(CFGNode out);
    
    void addIns(List<CFGNode> ins);
    void addOuts(List<CFGNode> outs);
    
    void removeIn(CFGNode n);
    void removeOut(CFGNode n);
    
    boolean isRegionNode();
    boolean isForEachNode();
    boolean isForLoopNode();
    boolean isNextNode();
    boolean isBranchNode();
    
    List<Stmt> getSuccs();
    void buildSuccs(InverseGraph g);
    List<Stmt> getPreds();
    void buildPreds(InverseGraph g);
    
    /**
     * Takes the method body and a post-dominator finder; its results are read back through
     * getBranchPairs and the branch-successor methods.
     */
    void rebuildBranch(Body body, MHGPostDominatorsFinder postFinder);
    List<Pair<CFGNode, Pair<Stmt, Stmt>>> getBranchPairs();
    
    CFGNode getMergeNode();
    void setMergeNode(CFGNode n);
    
    boolean hasBranchSuccStmt();
    List<Stmt> getBranchSuccStmt();
    boolean hasBranchSuccNode();
    List<CFGNode> getBranchSuccNode();
    
    List<RSTNode> collectRSTNodes();
    /**
     * Fills the caller's list instead of returning a new one.
     */
    void collectRSTNodes(CFGNode mergeNode, CFGNode stopNode, List<RSTNode> list);
    
    @Override
    String toString();
}

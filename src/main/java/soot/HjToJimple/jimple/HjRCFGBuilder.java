package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import soot.Body;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.util.CFGNode;
import soot.HjToJimple.util.CFGNode_c;
import soot.HjToJimple.util.RSTNode;
import soot.Unit;
import soot.UnitBox;
import soot.jimple.IfStmt;
import soot.jimple.Stmt;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.MHGPostDominatorsFinder;

/**
 * Builds the region control flow graph of an RST node: the control flow between the statements
 * directly inside the node that matter to the region passes (the entries of its sub regions, the
 * branches, and the statements where flow merges), with each nested region taken as one step from
 * its entry to the statement after its exit; loops are regions, so edges back to an earlier
 * statement are left out. Each branch is paired with its merge, the statement
 * that post-dominates it, and its arms are matched (CFGNode.rebuildBranch). The entry node is set
 * as the node's RCFG.
 */
public class HjRCFGBuilder {
  public static HjRCFGBuilder v() {
    return HjSingletons.get(HjRCFGBuilder.class, HjRCFGBuilder::new);
  }

  /**
   * Builds the graphs of every region of a method's tree, for the forall loops the chunking works
   * on; a method without one is left as it is. The post-dominators are computed from the method's
   * body when none are given.
   */
  public void buildRCFG(RSTNode root, MHGPostDominatorsFinder postDominators) {
    // Methods whose tree holds no forall node get no graphs at all, not even at the root.
    if (!hasForEach(root))
      return;
    Body body = root.getNodeMethod().retrieveActiveBody();
    // The brief graph has no exceptional edges, so merges are found on normal flow only.
    if (postDominators == null)
      postDominators = new MHGPostDominatorsFinder(new BriefUnitGraph(body));
    buildRCFG(root, body, postDominators, null, true);
  }

  /**
   * Builds the graph of one node, from its first statement up to endStmt (exclusive; by default
   * its exit, or the end of the body for a method), and with recursive, of its sub regions too.
   */
  public void buildRCFG(RSTNode node, Body body, MHGPostDominatorsFinder postDominators, Stmt endStmt,
      boolean recursive) {
    Stmt start;
    if (node.isMethodNode()) {
      start = (Stmt) body.getUnits().getFirst();
    } else {
      // A region's level starts after its entry statement, so the entry itself is not a node of
      // its own graph.
      start = (Stmt) body.getUnits().getSuccOf(node.getRegionStmt());
      if (endStmt == null)
        endStmt = node.getRegionStmt().getConnect();
    }

    // The statements at this level, each with its successors at this level.
    Map<Stmt, List<Stmt>> succs = new LinkedHashMap<Stmt, List<Stmt>>();
    Map<Stmt, Integer> order = new HashMap<Stmt, Integer>();
    // Stops at endStmt or at the last unit, whichever comes first.
    for (Unit u = start; u != null && u != endStmt; u = body.getUnits().getSuccOf(u)) {
      Stmt s = (Stmt) u;
      List<Stmt> next = new ArrayList<Stmt>();
      succs.put(s, next);
      order.put(s, order.size());
      if (isSubRegion(s)) {
        // A nested region has one successor, the statement after its exit, and the walk jumps to
        // the exit so its inner statements are not listed at this level.
        next.add((Stmt) body.getUnits().getSuccOf(((RegionStmt) s).getConnect()));
        u = ((RegionStmt) s).getConnect();
        continue;
      }
      if (s.fallsThrough())
        next.add((Stmt) body.getUnits().getSuccOf(s));
      if (s.branches())
        for (UnitBox b : s.getUnitBoxes())
          next.add((Stmt) b.getUnit());
    }
    for (Map.Entry<Stmt, List<Stmt>> e : succs.entrySet())
      e.getValue().removeIf(t -> order.containsKey(t) && order.get(t) <= order.get(e.getKey()));
    Map<Stmt, Integer> preds = new HashMap<Stmt, Integer>();
    for (List<Stmt> next : succs.values())
      for (Stmt t : next)
        preds.merge(t, 1, Integer::sum);

    // The nodes: sub regions, branches and merges.
    Map<Stmt, CFGNode> nodes = new LinkedHashMap<Stmt, CFGNode>();
    for (Stmt s : succs.keySet())
      if (isSubRegion(s) || isNode(s) || s instanceof IfStmt || preds.getOrDefault(s, 0) > 1)
        nodes.put(s, new CFGNode_c(s));
    for (Map.Entry<Stmt, CFGNode> e : nodes.entrySet())
      for (Stmt t : succs.get(e.getKey())) {
        // Each walk gets its own seen list, so a cycle found on one walk does not block another.
        CFGNode to = nextNode(t, succs, nodes, new ArrayList<Stmt>());
        if (to != null) {
          e.getValue().addOut(to);
          to.addIn(e.getValue());
        }
      }
    for (CFGNode n : nodes.values())
      if (n.isBranchNode() && n.getNumOfOuts() == 2) {
        Stmt merge = immediatePostDominator(postDominators, n.getNodeStmt());
        // The post-dominator may be a plain statement, so the walk moves on to the next node after
        // it; a merge outside this level gives none.
        CFGNode mergeNode = merge == null ? null : nextNode(merge, succs, nodes, new ArrayList<Stmt>());
        if (mergeNode != null) {
          n.setMergeNode(mergeNode);
          n.rebuildBranch(body, postDominators);
        }
      }
    // Null when no node is reached from the start.
    node.setRCFG(nextNode(start, succs, nodes, new ArrayList<Stmt>()));

    if (recursive)
      for (RSTNode sub : node.getSubNodes())
        if (sub.isRegionNode() && sub.getRegionStmt() != null && sub.getRegionStmt().getConnect() != null)
          buildRCFG(sub, body, postDominators, null, true);
  }

  private static boolean hasForEach(RSTNode node) {
    if (node.isForEachNode())
      return true;
    for (RSTNode sub : node.getSubNodes())
      if (hasForEach(sub))
        return true;
    return false;
  }

  /** The entry of a region with an exit, taken as one step. */
  private static boolean isSubRegion(Stmt s) {
    return s instanceof RegionStmt && ((RegionStmt) s).isRegionEntry() && ((RegionStmt) s).getConnect() != null;
  }

  /** A region without an exit, such as next, is a node too; labels are not. */
  private static boolean isNode(Stmt s) {
    return s instanceof RegionStmt && ((RegionStmt) s).isRegionEntry()
        && !(((RegionStmt) s).getRegionExpr() instanceof NopRegionExpr);
  }

  /** The first node reached from s at this level, or null when flow leaves it first. */
  private static CFGNode nextNode(Stmt s, Map<Stmt, List<Stmt>> succs, Map<Stmt, CFGNode> nodes, List<Stmt> seen) {
    while (s != null && !nodes.containsKey(s)) {
      List<Stmt> next = succs.get(s);
      // Gives up at a fork, at a statement outside this level, or on a cycle among plain
      // statements.
      if (next == null || next.size() != 1 || seen.contains(s))
        return null;
      seen.add(s);
      s = next.get(0);
    }
    return s == null ? null : nodes.get(s);
  }

  private static Stmt immediatePostDominator(MHGPostDominatorsFinder postDominators, Stmt s) {
    // Any runtime error from the lookup is taken as no merge, leaving the branch unpaired.
    try {
      return (Stmt) postDominators.getImmediateDominator(s);
    } catch (RuntimeException notInGraph) {
      return null;
    }
  }
}

package soot.HjToJimple.jimple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;
import soot.HjToJimple.util.RSTNode_c;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.Stmt;

/**
 * Builds the region structure tree of a method: the root is the method; below a node are, in body
 * order, the regions, method calls and HJ operators directly inside it. A region with an exit
 * holds what lies between its entry and its exit. Labels (nop regions) and return markers are not
 * nodes. The root is recorded on the method (Util.getRSTNode).
 */
public class HjRSTTranslator extends BodyTransformer {
  public static HjRSTTranslator v() {
    return HjSingletons.get(HjRSTTranslator.class, HjRSTTranslator::new);
  }

  @Override
  protected void internalTransform(Body body, String phaseName, Map options) {
    rebuildRST(body, phaseName, options);
  }

  public void rebuildRST(Body body, String phaseName, Map options) {
    RSTNode root = new RSTNode_c(body.getMethod());
    // The stack of open regions; its top is the parent of the next node.
    Deque<RSTNode> open = new ArrayDeque<RSTNode>();
    open.push(root);
    for (Unit u : body.getUnits()) {
      Stmt s = (Stmt) u;
      RSTNode parent = open.peek();
      if (s instanceof RegionStmt) {
        RegionStmt r = (RegionStmt) s;
        if (r.isRegionExit()) {
          // An exit pops only when it belongs to the top region, so exits of regions never pushed,
          // such as labels, leave the stack as it is.
          if (parent != root && parent.getRegionStmt().getConnect() == r)
            open.pop();
        } else if (!(r.getRegionExpr() instanceof NopRegionExpr || r.getRegionExpr() instanceof ReturnRegionExpr)) {
          RSTNode node = new RSTNode_c(s, parent);
          // Only regions with an exit are pushed; one without, such as next, stays a leaf.
          if (r.getConnect() != null)
            open.push(node);
        }
      } else if (s.containsInvokeExpr() && s.getInvokeExpr() instanceof HjOperator) {
        new RSTNode_c(s, parent);
      } else if (s.containsInvokeExpr()) {
        // Calls that cannot be resolved get no node.
        SootMethod callee = s.getInvokeExpr().getMethodRef().tryResolve();
        if (callee != null)
          new RSTNode_c(s, callee, parent);
      }
    }
    // Replaces any tree recorded for the method before.
    Util.setRSTNode(body.getMethod(), root);
  }
}

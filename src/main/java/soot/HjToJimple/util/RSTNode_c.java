/*
 * A region-structure tree node labelled by either a statement (usually a region entry RegionStmt)
 * or a method, holding a child list, a parent link and an attached CFG node. Constructors that
 * take a parent append the new node to that parent's children. Kind predicates inspect the region
 * expression of the labelling RegionStmt. The collect methods walk the method body's units from
 * the region entry to its connected exit statement and gather locals.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import soot.Body;
import soot.HjToJimple.jimple.AsyncRegionExpr;
import soot.HjToJimple.jimple.AtEachRegionExpr;
import soot.HjToJimple.jimple.AtomicRegionExpr;
import soot.HjToJimple.jimple.FinishRegionExpr;
import soot.HjToJimple.jimple.ForEachRegionExpr;
import soot.HjToJimple.jimple.ForLoopRegionExpr;
import soot.HjToJimple.jimple.HjOperator;
import soot.HjToJimple.jimple.LoopRegionExpr;
import soot.HjToJimple.jimple.NextRegionExpr;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionStmt;
import soot.HjToJimple.jimple.SignalRegionExpr;
import soot.HjToJimple.jimple.WaitRegionExpr;
import soot.Local;
import soot.SootMethod;
import soot.Value;
import soot.ValueBox;
import soot.jimple.AssignStmt;
import soot.jimple.Stmt;

public class RSTNode_c implements RSTNode {
	/**
	 * Child list in insertion order; left null by the no-arg constructor until setSubNodes is
	 * called.
	 */
	List<RSTNode> subNodes;
	RSTNode parent;
	Stmt labelStmt;
	SootMethod labelMethod;
	/**
	 * Only set through setRCFG; null until then.
	 */
	CFGNode rcfgNode;

	public RSTNode_c() {
	}

	public RSTNode_c(Stmt labelStmt) {
		this.labelStmt = labelStmt;
		subNodes = new ArrayList<RSTNode>();
		// Back-link so the region statement can find its tree node.
		if (labelStmt instanceof RegionStmt)
			((RegionStmt) labelStmt).setRSTNode(this);
	}

	public RSTNode_c(SootMethod labelMethod) {
		this.labelMethod = labelMethod;
		subNodes = new ArrayList<RSTNode>();
	}

	public RSTNode_c(Stmt labelStmt, RSTNode parent) {
		this.labelStmt = labelStmt;
		this.parent = parent;
		subNodes = new ArrayList<RSTNode>();
		if (labelStmt instanceof RegionStmt)
			((RegionStmt) labelStmt).setRSTNode(this);
		// Runs after the fields are set, so the parent receives a fully labelled child; children
		// appear in construction order.
		parent.addSubNode(this);
	}

	public RSTNode_c(SootMethod labelMethod, RSTNode parent) {
		this.labelMethod = labelMethod;
		this.parent = parent;
		subNodes = new ArrayList<RSTNode>();
		parent.addSubNode(this);
	}

	/**
	 * Unlike the other statement constructors, this one does not back-link a RegionStmt to this
	 * node.
	 */
	public RSTNode_c(Stmt labelStmt, SootMethod labelMethod, RSTNode parent) {
		this.labelStmt = labelStmt;
		this.labelMethod = labelMethod;
		this.parent = parent;
		subNodes = new ArrayList<RSTNode>();
		parent.addSubNode(this);
	}

	/**
	 * Decided only by labelMethod, so a node carrying both a statement and a method counts as a
	 * method node.
	 */
	public boolean isMethodNode() {
		return (labelMethod != null);
	}

	public boolean isForEachNode() {
		return (labelStmt instanceof RegionStmt
				&& ((RegionStmt) labelStmt).getRegionExpr() instanceof ForEachRegionExpr);
	}

	/**
	 * Accepts any LoopRegionExpr, whereas isLabeledForLoopNode only accepts labelled ones; both
	 * accept every ForLoopRegionExpr.
	 */
	public boolean isForLoopNode() {
		return (labelStmt instanceof RegionStmt && (((RegionStmt) labelStmt)
				.getRegionExpr() instanceof ForLoopRegionExpr || ((RegionStmt) labelStmt)
				.getRegionExpr() instanceof LoopRegionExpr));
	}

	public boolean isLabeledForLoopNode() {
		return (labelStmt instanceof RegionStmt && (((RegionStmt) labelStmt)
				.getRegionExpr() instanceof ForLoopRegionExpr || (((RegionStmt) labelStmt)
						.getRegionExpr() instanceof LoopRegionExpr && ((LoopRegionExpr) (((RegionStmt) labelStmt)
						.getRegionExpr())).isLabeled())));
	}

	public boolean isAtEachNode() {
		return (labelStmt instanceof RegionStmt
				&& ((RegionStmt) labelStmt).getRegionExpr() instanceof AtEachRegionExpr);
	}

	public boolean isAtomicNode() {
		return (labelStmt instanceof RegionStmt
				&& ((RegionStmt) labelStmt).getRegionExpr() instanceof AtomicRegionExpr);
	}

	public boolean isFinishNode() {
		return (labelStmt instanceof RegionStmt
				&& ((RegionStmt) labelStmt).getRegionExpr() instanceof FinishRegionExpr);
	}

	public boolean isAsyncNode() {
		return (labelStmt instanceof RegionStmt
				&& ((RegionStmt) labelStmt).getRegionExpr() instanceof AsyncRegionExpr);
	}

	/**
	 * Next, signal and wait regions are all reported as one kind.
	 */
	public boolean isNextNode() {
		return labelStmt instanceof RegionStmt
				&& (((RegionStmt) labelStmt).getRegionExpr() instanceof NextRegionExpr
						|| ((RegionStmt) labelStmt).getRegionExpr() instanceof SignalRegionExpr || ((RegionStmt) labelStmt)
						.getRegionExpr() instanceof WaitRegionExpr);
	}
	
	/**
	 * Looks at the right-hand side of an assignment rather than at a region expression.
	 */
	public boolean isHjOperator() {
		return (labelStmt instanceof AssignStmt && ((AssignStmt)labelStmt).getRightOp() instanceof HjOperator);
	}

	/**
	 * Also true for a node with neither label set.
	 */
	public boolean isRegionNode() {
		return !isMethodNode();
	}

	/**
	 * Unchecked cast: returns null for a node without a statement and throws ClassCastException
	 * for a non-region statement.
	 */
	public RegionStmt getRegionStmt() {
		return (RegionStmt) labelStmt;
	}

	/**
	 * Yields the domains for foreach, for-loop and loop regions and null for any other region or
	 * for a node without a statement.
	 */
	public LoopDomain getLoopDomains() {
		if (labelStmt != null) {
			RegionEntry regionEntry = (RegionEntry) ((RegionStmt) labelStmt).getRegionExpr();
			if (regionEntry instanceof ForEachRegionExpr)
				return ((ForEachRegionExpr) regionEntry).getDomains();
			else if (regionEntry instanceof ForLoopRegionExpr)
				return ((ForLoopRegionExpr) regionEntry).getDomains();
			else if (regionEntry instanceof LoopRegionExpr)
				return ((LoopRegionExpr) regionEntry).getDomains();
			else
				return null;
		}
		return null;
	}

	/**
	 * Scans from the entry statement inclusive up to, but excluding, its connected exit,
	 * collecting every Local written. E.g. entry; x = 1; y = x; exit gives {x, y}. Returns an
	 * empty set when there is no exit and null for a node without a statement.
	 */
	public Set<Local> collectDefs(Body methodBody) {
		if (labelStmt != null) {
			RegionStmt regionEntryStmt = (RegionStmt) labelStmt;
			RegionStmt regionExitStmt = (RegionStmt) regionEntryStmt.getConnect();
			HashSet<Local> defsSet = new HashSet<Local>();
			Local local = null;

			if (regionExitStmt != null) {
				for (Iterator stmtIter = methodBody.getUnits().iterator(regionEntryStmt); stmtIter.hasNext();) {
					Stmt stmt = (Stmt) stmtIter.next();
					// The exit statement's own definitions are therefore left out.
					if (stmt == regionExitStmt) {
						break;
					}
					for (Iterator defsIter = stmt.getDefBoxes().iterator(); defsIter.hasNext();) {
						Value value = ((ValueBox) defsIter.next()).getValue();
						// Field and array-element writes are skipped; only locals are kept.
						if (value instanceof Local)
							local = (Local) value;
						else
							continue;

						if (!defsSet.contains(local))
							defsSet.add(local);
					}
				}
			}
			return defsSet;
		}
		return null;
	}

	/**
	 * Same traversal as collectDefs, but over use boxes, so locals nested inside expressions are
	 * also counted.
	 */
	public Set<Local> collectUses(Body methodBody) {
		if (labelStmt != null) {
			RegionStmt regionEntryStmt = (RegionStmt) labelStmt;
			RegionStmt regionExitStmt = (RegionStmt) regionEntryStmt.getConnect();
			HashSet<Local> usesSet = new HashSet<Local>();
			Local local = null;

			if (regionExitStmt != null) {
				for (Iterator stmtIter = methodBody.getUnits().iterator(regionEntryStmt); stmtIter.hasNext();) {
					Stmt stmt = (Stmt) stmtIter.next();
					if (stmt == regionExitStmt) {
						break;
					}
					for (Iterator usesIter = stmt.getUseBoxes().iterator(); usesIter.hasNext();) {
						Value value = ((ValueBox) usesIter.next()).getValue();
						if (value instanceof Local)
							local = (Local) value;
						else
							continue;

						if (!usesSet.contains(local))
							usesSet.add(local);
					}
				}
			}
			return usesSet;
		}
		return null;
	}

	/**
	 * Collects locals read before any write within the region. Uses are checked before defs for
	 * each statement, so x = x + 1 counts x. E.g. x = 5; y = x + z gives {z}. Returns null when
	 * the entry has no connected exit, unlike collectDefs and collectUses.
	 */
	public Set<Local> collectEarlyUses(Body methodBody) {
		if (labelStmt != null) {
			Stmt startStmt = labelStmt;
			Stmt endStmt = ((RegionStmt) labelStmt).getConnect();
			if (endStmt == null)
				return null;
			HashSet<Local> usesSet = new HashSet<Local>();
			HashSet<Local> defsSet = new HashSet<Local>();
			Local local = null;

			// The head-to-tail chain iterator also visits the exit statement itself.
			for (Iterator stmtIter = methodBody.getUnits().iterator(startStmt, endStmt); stmtIter.hasNext();) {
				Stmt stmt = (Stmt) stmtIter.next();

				for (Iterator usesBoxIter = stmt.getUseBoxes().iterator(); usesBoxIter.hasNext();) {
					Value value = ((ValueBox) usesBoxIter.next()).getValue();

					if (value instanceof Local)
						local = (Local) value;
					else
						continue;

					if (!defsSet.contains(local) && !usesSet.contains(local))
						usesSet.add(local);
				}

				for (Iterator defsBoxIter = stmt.getDefBoxes().iterator(); defsBoxIter.hasNext();) {
					Value value = ((ValueBox) defsBoxIter.next()).getValue();

					if (value instanceof Local)
						local = (Local) value;
					else
						continue;

					if (!defsSet.contains(local))
						defsSet.add(local);
				}
			}
			return usesSet;
		}
		return null;
	}

	public boolean hasSubNode(RSTNode node) {
		return false;
	}

	public void addSubNode(RSTNode node) {
		subNodes.add(node);
	}

	/**
	 * The added nodes' parent fields are not updated.
	 */
	public void addSubNodes(List<RSTNode> nodes) {
		subNodes.addAll(nodes);
	}

	public void clearSubNodes() {
		subNodes.clear();
	}

	/**
	 * Returns the live list, so callers' changes alter this node's children.
	 */
	public List<RSTNode> getSubNodes() {
		return subNodes;
	}

	public void setSubNodes(List<RSTNode> subNodes) {
		this.subNodes = subNodes;
	}

	public Stmt getNodeStmt() {
		return labelStmt;
	}

	public SootMethod getNodeMethod() {
		return labelMethod;
	}

	/**
	 * Does not update a RegionStmt back-link or the parent's child list.
	 */
	public void setNodeValue(Stmt nodeValue) {
		this.labelStmt = nodeValue;
	}

	public void setNodeValue(SootMethod nodeValue) {
		this.labelMethod = nodeValue;
	}

	public RSTNode getParent() {
		return parent;
	}

	public void setParent(RSTNode parent) {
		this.parent = parent;
	}

	public CFGNode getRCFG() {
		return rcfgNode;
	}

	public void setRCFG(CFGNode rootNode) {
		this.rcfgNode = rootNode;
	}

	@Override
	public String toString() {
		// A statement label takes precedence over a method label; an empty string is returned when
		// neither is set.
		if (labelStmt != null)
			return labelStmt.toString();
		else if (labelMethod != null)
			return labelMethod.toString();
		else
			return "";
	}

}

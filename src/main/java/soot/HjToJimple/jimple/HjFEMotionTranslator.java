/*
 * A body transformer that hoists loads of static final fields out of ForEach regions. It walks the
 * method's region structure tree in post-order, so inner regions are handled before the regions
 * around them. For each ForEach region it scans the units from the region entry to its connected
 * exit. It collects assignments whose right side reads a static final field and whose target has
 * not yet appeared in a statement kept earlier. Every other statement adds its locals to a shared
 * set. The collected loads are then moved in front of the region entry.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;
import soot.Local;
import soot.Singletons;
import soot.SootField;
import soot.Value;
import soot.ValueBox;
import soot.jimple.AssignStmt;
import soot.jimple.FieldRef;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

public class HjFEMotionTranslator extends BodyTransformer {

	public HjFEMotionTranslator(Singletons.Global g) {
	}

	public static HjFEMotionTranslator v() {
		// Builds one shared instance lazily through the singleton registry.
		return HjSingletons.get(HjFEMotionTranslator.class, () -> new HjFEMotionTranslator(null));
	}

	protected void internalTransform(Body b, String phaseName, Map opts) {
		b.getMethod();
		hjFEMotionTransform(b, phaseName, opts);
	}

	private void hjFEMotionTransform(Body b, String phaseName, Map opts) {
		// walk the region structure tree, moving static final field loads out of ForEach regions
		RSTNode rootNode = Util.getRSTNode(b.getMethod());
		forEachMotion(rootNode, b);
	}

	/**
	 * Locals used or defined by the statements kept so far in the region being scanned; the set is
	 * cleared for each tree node.
	 */
	private HashSet usesSet = new HashSet();

	/** Records the locals a statement that stays in the region uses or defines. */
	private void recordLocals(Stmt stmt) {
		Iterator usesBoxIter = stmt.getUseBoxes().iterator();
		while (usesBoxIter.hasNext()) {
			Value value = ((ValueBox) usesBoxIter.next()).getValue();
			if (value instanceof Local && !usesSet.contains(value)) {
				usesSet.add(value);
			}
		}
		Iterator defsBoxIter = stmt.getDefBoxes().iterator();
		while (defsBoxIter.hasNext()) {
			Value value = ((ValueBox) defsBoxIter.next()).getValue();
			if (value instanceof Local && !usesSet.contains(value)) {
				usesSet.add(value);
			}
		}
	}

	private void forEachMotion(RSTNode rstNode, Body b) {
		Iterator nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			forEachMotion((RSTNode) nodeIter.next(), b);
		}
		// Cleared after the children recurse, because each child's scan fills this same set.
		usesSet.clear();
		ArrayList<Stmt> motionStmts = null;
		if (rstNode.isForEachNode()) {
			RegionStmt entryStmt = rstNode.getRegionStmt();
			Stmt exitStmt = entryStmt.getConnect();
			Iterator stmtIter = b.getUnits().iterator(entryStmt, exitStmt);
			while (stmtIter.hasNext()) {
				Stmt stmt = (Stmt) stmtIter.next();
				if (stmt instanceof AssignStmt) {
					Value leftOp = ((AssignStmt) stmt).getLeftOp();
					Value rightOp = ((AssignStmt) stmt).getRightOp();
					if (rightOp instanceof FieldRef) {
						SootField field = ((FieldRef) rightOp).getField();
						if (field.isStatic() && field.isFinal()
								&& !usesSet.contains(leftOp)) {
							if (motionStmts != null)
								motionStmts.add(stmt);
							else {
								motionStmts = new ArrayList<Stmt>();
								motionStmts.add(stmt);
							}
						} else
							recordLocals(stmt);
					} else
						recordLocals(stmt);
				} else
					recordLocals(stmt);
			}
			if (motionStmts != null) {
				// The predecessor is read once, and each hoisted load is inserted right after it.
				// For loads m1 then m2 the result is pred, m2, m1, which reverses their order.
				Stmt predStmt = (Stmt) b.getUnits().getPredOf(entryStmt);
				Iterator<Stmt> motionStmtIter = motionStmts.iterator();
				while (motionStmtIter.hasNext()) {
					Stmt motionStmt = motionStmtIter.next();
					// The nop is inserted while the statement still marks its position, so a unit
					// remains in the old spot inside the region.
					b.getUnits().insertAfter(Jimple.v().newNopStmt(), motionStmt);
					b.getUnits().remove(motionStmt);
					b.getUnits().insertAfter(motionStmt, predStmt);
				}
			}
		}
	}
}

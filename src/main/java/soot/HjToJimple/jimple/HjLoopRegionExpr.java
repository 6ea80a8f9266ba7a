package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.LoopDomain;
import soot.Local;
import soot.RefType;
import soot.Type;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.internal.StmtBox;

/**
 * HjLoopRegionExpr represents the entry of a loop region.
 */
public class HjLoopRegionExpr extends HjRegionEntry implements LoopRegionExpr
{
	/**
	 * The entry, exits and back edges are each held in a StmtBox so that they show up in
	 * getUseUnits and can be retargeted by passes that redirect units.
	 */
	protected StmtBox entryStmtBox;
	protected List<Stmt> exitStmts;
	protected List<Stmt> backEdgeStmts;
	protected List<StmtBox> exitStmtBoxes;
	protected List<StmtBox> backEdgeStmtBoxes;

	protected List<Local> locals;
	protected LoopDomain domains;

	protected boolean hasBranch;

	/**
	 * This constructor leaves entryStmtBox null, so setLoopEntry must run before getLoopEntry,
	 * getUseUnits, clone or toString are used.
	 */
	public HjLoopRegionExpr()
	{
		exitStmts = new ArrayList<Stmt>();
		exitStmtBoxes = new ArrayList<StmtBox>();
		backEdgeStmts = new ArrayList<Stmt>();
		backEdgeStmtBoxes = new ArrayList<StmtBox>();
		locals = new ArrayList<Local>();
	}

	/**
	 * The exits and backEdges lists are kept by reference, not copied, so later addLoopExit or
	 * addBackEdge calls also append to the caller's lists.
	 */
	public HjLoopRegionExpr(Stmt entry, List<Stmt> exits, List<Stmt> backEdges)
	{
		entryStmtBox = (StmtBox) Jimple.v().newStmtBox(entry);

		exitStmts = exits;

		exitStmtBoxes = new ArrayList<StmtBox>();
		for (Iterator<Stmt> i = exits.iterator(); i.hasNext();)
			exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(i.next()));

		backEdgeStmts = backEdges;

		backEdgeStmtBoxes = new ArrayList<StmtBox>();
		for (Iterator<Stmt> i = backEdges.iterator(); i.hasNext();)
			backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(i.next()));

		locals = new ArrayList<Local>();
	}

	public HjLoopRegionExpr(Stmt entry, List<Stmt> exits, List<Stmt> backEdges, RegionExit exit)
	{
		this(entry, exits, backEdges);
		regionExit = exit;
	}

	/* LoopRegionExpr implementation */
	/**
	 * Has the domain declaration been processed.
	 */
	public boolean isLabeled()
	{
		return domains != null;
	}

	/**
	 * Add a local to the current set of newly defined locals for this region.
	 */
	public void addLocal(Local newLocal)
	{
		locals.add(newLocal);
	}

	/**
	 * Get locals in label.
	 */
	public List<Local> getLocals()
	{
		return locals;
	}

	/**
	 * Add a list of local to the label's set.
	 */
	public void addLocals(List<Local> newLocals)
	{
		locals.addAll(newLocals);
	}

	/**
	 * Replace entire current local set.
	 */
	public void setLocals(List<Local> newLocals)
	{
		locals = newLocals;
	}

	/**
	 * Replace the loop domain with the new value.
	 */
	public void setDomains(LoopDomain newDomains)
	{
		domains = newDomains;
	}

	/**
	 * Retrieve domains object associated with this labeled region.
	 */
	public LoopDomain getDomains()
	{
		return domains;
	}

	/**
	 * Get loop entry point.
	 */
	public Stmt getLoopEntry()
	{
		return (Stmt) entryStmtBox.getUnit();
	}

	/**
	 * Set loop entry point.
	 */
	public void setLoopEntry(Stmt s)
	{
		if (entryStmtBox == null)
			entryStmtBox = (StmtBox) Jimple.v().newStmtBox(s);
		else
			entryStmtBox.setUnit(s);
	}

	/**
	 * Get list of loop exit points.
	 */
	public List<Stmt> getLoopExits()
	{
		// Reads the boxes rather than exitStmts, so a box retargeted elsewhere gives its current
		// statement here while exitStmts still holds the old one.
		ArrayList<Stmt> exits = new ArrayList<Stmt>();
		for (Iterator<StmtBox> i = exitStmtBoxes.iterator(); i.hasNext();)
			exits.add((Stmt) i.next().getUnit());

		return exits;
	}

	/**
	 * Add a loop exit point.
	 */
	public void addLoopExit(Stmt s)
	{
		exitStmts.add(s);
		exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(s));
	}

	/**
	 * Set loop exit points.
	 */
	public void setLoopExits(List<Stmt> exits)
	{
		// Only the boxes are rebuilt; the given list is kept by reference and becomes the target
		// of later addLoopExit calls.
		exitStmts = exits;

		exitStmtBoxes.clear();
		for (Iterator<Stmt> i = exitStmts.iterator(); i.hasNext();)
			exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(i.next()));
	}

	/**
	 * Get list of loop back edge points.
	 */
	public List<Stmt> getBackEdges()
	{
		ArrayList<Stmt> backEdges = new ArrayList<Stmt>();
		for (Iterator<StmtBox> i = backEdgeStmtBoxes.iterator(); i.hasNext();)
			backEdges.add((Stmt) i.next().getUnit());

		return backEdges;
	}

	/**
	 * Add a loop backEdge point.
	 */
	public void addBackEdge(Stmt s)
	{
		backEdgeStmts.add(s);
		backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(s));
	}

	/**
	 * Set loop back edge points.
	 */
	public void setBackEdges(List<Stmt> list)
	{
		backEdgeStmts = list;

		backEdgeStmtBoxes.clear();
		for (Iterator<Stmt> i = backEdgeStmts.iterator(); i.hasNext();)
			backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(i.next()));
	}

	/**
	 * Returns true if this region has any branches within it.
	 */
	public boolean hasBranch()
	{
		return hasBranch;
	}

	/**
	 * Sets whether or not there is a branch within this region.
	 */
	public void hasBranch(boolean value)
	{
		hasBranch = value;
	}

	/* UnitBox implementation */
	/**
	 * Gets all the used boxes.
	 */
	public List getUseBoxes()
	{
		// Before a domain is set, the region reports no used values, even if locals were added.
		if (domains != null)
		{
			ArrayList useBoxesList = new ArrayList();

			useBoxesList.addAll(domains.getUseBoxes());

			for (Iterator<Local> i = locals.iterator(); i.hasNext();)
			{
				// Each call wraps the locals in fresh boxes, so changes made through these boxes
				// do not reach the locals list.
				useBoxesList.add(new HjValueBox(i.next()));
			}

			return useBoxesList;
		}
		else
			return Collections.emptyList();
	}

	public List getUseUnits()
	{
		ArrayList<StmtBox> useBoxList = new ArrayList<StmtBox>();
		// The entry box comes first, then all exits, then all back edges; with one exit and two
		// back edges this gives four boxes.
		useBoxList.add(entryStmtBox);
		useBoxList.addAll(exitStmtBoxes);
		useBoxList.addAll(backEdgeStmtBoxes);
		return useBoxList;
	}

	/* Value implementation */
	public Type getType()
	{
		return RefType.v();
	}

	public Object clone()
	{
		// The copy shares the exit and back edge lists and the locals with this object; the
		// domain is cloned.
		HjLoopRegionExpr copy = new HjLoopRegionExpr((Stmt) entryStmtBox.getUnit(), exitStmts, backEdgeStmts, regionExit);
		copy.locals = locals;
		copy.domains = domains == null ? null : domains.clone();
		copy.hasBranch = hasBranch;
		return copy;
	}

	/* Object implementation */
	/**
	 * Returns a printable representation.
	 */
	public String toString()
	{
		// The unlabeled form omits the locals and domains, since both are only meaningful once a
		// domain is set.
		if (domains == null)
		{
			String ret = entryType() + "Region Entry";

			/* EntryStmt */
			Stmt s = (Stmt) entryStmtBox.getUnit();
			// Region statements print only their entry type; other statements print in full.
			if (s instanceof RegionStmt)
				ret += "\n Entry Stmt: " + ((RegionStmt) s).entryType();
			else
				ret += "\n Entry Stmt: " + s;
			/* !EntryStmt */

			/* ExitStmts */
			ret += "\n Exit Stmt: ";
			for (Iterator<StmtBox> i = exitStmtBoxes.iterator(); i.hasNext();)
			{
				s = (Stmt) i.next().getUnit();

				if (s instanceof RegionStmt)
					ret += ((RegionStmt) s).entryType() + " ";
				else
					ret += s + " ";
			}
			/* !ExitStmts */

			/* Back Edges */
			ret += "\n BackEdge Stmt: ";
			for (Iterator<StmtBox> i = backEdgeStmtBoxes.iterator(); i.hasNext();)
			{
				s = (Stmt) i.next().getUnit();
				if (s instanceof RegionStmt)
					ret += ((RegionStmt) s).entryType() + " ";
				else
					ret += s + " ";
			}
			/* !Back Edges */

			return ret;
		}
		else
		{
			String ret = entryType() + "Region Entry Locals: ";

			for (Iterator<Local> i = locals.iterator(); i.hasNext();)
			{
				ret += i.next() + " ";
			}

			ret += "\n Region Loop Domains: " + domains;

			/* EntryStmt */
			Stmt s = (Stmt) entryStmtBox.getUnit();
			if (s instanceof RegionStmt)
				ret += "\n Entry Stmt: " + ((RegionStmt) s).entryType();
			else
				ret += "\n Entry Stmt: " + s;
			/* !EntryStmt */

			/* ExitStmts */
			ret += "\n Exit Stmt: ";
			for (Iterator<StmtBox> i = exitStmtBoxes.iterator(); i.hasNext();)
			{
				s = (Stmt) i.next().getUnit();

				if (s instanceof RegionStmt)
					ret += ((RegionStmt) s).entryType() + " ";
				else
					ret += s + " ";
			}
			/* !ExitStmts */

			/* Back Edges */
			ret += "\n BackEdge Stmt: ";
			for (Iterator<StmtBox> i = backEdgeStmtBoxes.iterator(); i.hasNext();)
			{
				s = (Stmt) i.next().getUnit();
				if (s instanceof RegionStmt)
					ret += ((RegionStmt) s).entryType() + " ";
				else
					ret += s + " ";
			}
			/* !Back Edges */

			return ret;
		}
	}

	public String entryType()
	{
		return "Loop";
	}
}

/*
 * Models the entry of a for-loop region in Jimple. It holds the loop's locals, phasers, places and
 * iteration domain, and tracks the loop's entry, exit and back-edge statements. Each of those
 * statements is wrapped in a StmtBox, and the getters read the statements back through the boxes,
 * while the plain exit and back-edge lists keep what was passed in. getUseBoxes gathers the uses
 * of the places, phasers, domain and locals, and clone builds a copy that shares most lists. The
 * constructor chosen decides which fields start set: the list and domain forms leave the entry box
 * unset, and the statement forms leave locals, phasers, places and domain unset.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.RefType;
import soot.Type;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.internal.StmtBox;

public class HjForLoopRegionExpr extends HjRegionEntry implements
		ForLoopRegionExpr {
	protected List<Local> locals;
	protected List<Phaser> phasers;
	protected List<Place> places;
	protected LoopDomain domains;
	/**
	 * Box around the loop's first statement; null until a statement constructor or setLoopEntry
	 * sets it, and getLoopEntry needs it set.
	 */
	protected StmtBox entryStmtBox;
	
	/**
	 * Statements as given by the caller; the list is held by reference, so it may be the caller's
	 * own list.
	 */
	protected List<Stmt> exitStmts;
	protected List<Stmt> backEdgeStmts;

	/**
	 * One box per exit, built in the same order as exitStmts; the exit getters read from these
	 * boxes.
	 */
	protected List<StmtBox> exitStmtBoxes;
	protected List<StmtBox> backEdgeStmtBoxes;
	
	/**decide whether the loop has branch**/
	protected boolean hasBranch;

	
	/**
	 * Starts with empty locals, phasers, places and edge lists; the domain and the entry box stay
	 * null until set.
	 */
	public HjForLoopRegionExpr() {
		locals = new ArrayList<Local>();
		phasers = new ArrayList<Phaser>();
		places = new ArrayList<Place>();
		
		exitStmts = new ArrayList<Stmt>();
		exitStmtBoxes = new ArrayList<StmtBox>();
		backEdgeStmts = new ArrayList<Stmt>();
		backEdgeStmtBoxes = new ArrayList<StmtBox>();
	}
	
	/**
	 * Keeps the four arguments by reference, so later adds through this object also change the
	 * caller's lists.
	 */
	public HjForLoopRegionExpr(List<Local> lls, List<Phaser> phaserList, List<Place> placeList, LoopDomain loopDomains) {
		locals = lls;
		phasers = phaserList;
		places = placeList;
		domains = loopDomains;
		
		exitStmts = new ArrayList<Stmt>();
		exitStmtBoxes = new ArrayList<StmtBox>();
		backEdgeStmts = new ArrayList<Stmt>();
		backEdgeStmtBoxes = new ArrayList<StmtBox>();
	}
	
	/**
	 * Wraps the entry and every exit and back-edge statement in a new box, while the exit and
	 * back-edge lists themselves are kept by reference. Locals, phasers, places and domain are
	 * left null here.
	 */
	public HjForLoopRegionExpr(Stmt entry, List<Stmt> exits, List<Stmt> backEdges){
		entryStmtBox = (StmtBox) Jimple.v().newStmtBox(entry);
		exitStmts = exits;
		exitStmtBoxes = new ArrayList<StmtBox>(); 
		for(Iterator pref = exitStmts.iterator(); pref.hasNext(); ) {
	    	Stmt s = (Stmt)pref.next();
	    	exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(s));
	    }
		backEdgeStmts = backEdges;
		backEdgeStmtBoxes = new ArrayList<StmtBox>(); 
	    for(Iterator pref = backEdgeStmts.iterator(); pref.hasNext(); ) {
	    	Stmt s = (Stmt)pref.next();
	    	backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(s));
	    }
	}
	public HjForLoopRegionExpr(Stmt entry, List<Stmt> exits, List<Stmt> backEdges, RegionExit exitRegion) {
		this(entry, exits, backEdges);
		this.regionExit = exitRegion;
	}
	
	public void addLocal(Local local) {
		locals.add(local);
	}
	
	public List<Local> getLocals() {
		return locals;
	}

	public void addLocals(List<Local> lls) {
		locals.addAll(lls);
	}

	public void setLocals(List<Local> lls) {
		locals = lls;
	}
	
	public void setPhasers(List<Phaser> phaserList) {
		phasers = phaserList;
	}
	
	public List<Phaser> getPhasers() {
		return phasers;
	}
	
	public void setDomains(LoopDomain loopDomains) {
		domains = loopDomains;
	}
	
	public LoopDomain getDomains() {
		return domains;
	}

	/**
	 * Returns false for a phaser already in the list (by equals); addPhasers below appends without
	 * this check, so it can add duplicates.
	 */
	public boolean addPhaser(Phaser phaser) {
		if (phasers.contains(phaser)) {
			return false;
		} else {
			phasers.add(phaser);
			return true;
		}
	}

	public void addPhasers(List<Phaser> phaserList) {
		phasers.addAll(phaserList);
	}

	/**
	 * Removes only the first equal entry and returns whether one was found.
	 */
	public boolean removePhaser(Phaser phaser) {
		if (phasers.contains(phaser)) {
			phasers.remove(phaser);
			return true;
		} else
			return false;
	}

	public boolean hasPhaser(Phaser phaser) {
		return phasers.contains(phaser);
	}
	
	public void setPlaces(List<Place> placeList) {
		places = placeList;
	}
	
	public List<Place> getPlaces() {
		return places;
	}

	/**
	 * Unlike addPhaser, this also refuses null; it returns true only when the place was appended.
	 */
	public boolean addPlace(Place place) {
		if (place == null || places.contains(place)) {
			return false;
		} else {
			places.add(place);
			return true;
		}
	}

	public void addPlaces(List<Place> placeList) {
		places.addAll(placeList);
	}

	public boolean removePlace(Place place) {
		if (places.contains(place)) {
			places.remove(place);
			return true;
		} else {
			return false;
		}
	}

	public boolean hasPlace(Place place) {
		return places.contains(place);
	}

	public Stmt getLoopEntry(){
		return (Stmt) entryStmtBox.getUnit();
	}
	
	/**
	 * Creates the box on first use, since the list constructors leave it null; later calls
	 * retarget the existing box instead.
	 */
	public void setLoopEntry(Stmt entry){
		if(entryStmtBox==null)
			entryStmtBox = (StmtBox) Jimple.v().newStmtBox(entry);
		else
		    entryStmtBox.setUnit(entry);
	}
	
	/**
	 * Builds a fresh list from the boxes, so it reflects each box's current unit even if exitStmts
	 * still names the statements first given; changing the result does not change the loop.
	 */
	public List<Stmt> getLoopExits(){
		ArrayList<Stmt> returnStmts = new ArrayList<Stmt>(); 
		for(Iterator pref = exitStmtBoxes.iterator(); pref.hasNext(); ) {
	    	Stmt s = (Stmt)((StmtBox) pref.next()).getUnit();
	    	returnStmts.add(s);
	    }
	    return returnStmts;
	}
	
	public void addLoopExit(Stmt exit){
		exitStmts.add(exit);
		exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(exit));
	}
	
	/**
	 * Takes the new list by reference and rebuilds every box from it, dropping the old boxes.
	 */
	public void setLoopExits(List<Stmt> exits){
		exitStmts = exits;
		exitStmtBoxes.clear();
		for(Iterator pref = exitStmts.iterator(); pref.hasNext(); ) {
	    	Stmt s = (Stmt)pref.next();
	    	exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(s));
	    }
	}
	
	public List<Stmt> getBackEdges(){
		ArrayList<Stmt> returnStmts = new ArrayList<Stmt>(); 
		for(Iterator pref = backEdgeStmtBoxes.iterator(); pref.hasNext(); ) {
	    	Stmt s = (Stmt)((StmtBox) pref.next()).getUnit();
	    	returnStmts.add(s);
	    }
	    return returnStmts;
	}
	
	public void addBackEdge(Stmt backEdge){
		backEdgeStmts.add(backEdge);
		backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(backEdge));
	}
	
	public void setBackEdges(List<Stmt> backEdges){
		backEdgeStmts = backEdges;
		backEdgeStmtBoxes.clear();
		for(Iterator pref = backEdgeStmts.iterator(); pref.hasNext(); ) {
	    	Stmt s = (Stmt)pref.next();
	    	backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(s));
	    }
	}
	
	/**
	 * This getter and the overloaded setter below share the name hasBranch; the flag defaults to
	 * false.
	 */
	public boolean hasBranch() {
		return this.hasBranch;
	}
	
	public void hasBranch(boolean hasBranch) {
		this.hasBranch = hasBranch;
	}
	
	/**
	 * Order is places, phasers, domain, then one new HjValueBox per local. For example, two
	 * places, one phaser and locals i and j give the places' boxes, then the phaser's, then the
	 * domain's, then two local boxes. domains must be non-null here, and each call makes new local
	 * boxes.
	 */
	public List getUseBoxes() {
		ArrayList useBoxesList = new ArrayList();
		for (Iterator<Place> placeIter = places.iterator(); placeIter.hasNext();) {
			Place place = placeIter.next();
			useBoxesList.addAll(place.getUseBoxes());
		}
		for (Iterator<Phaser> phaserIter = phasers.iterator(); phaserIter.hasNext();) {
			Phaser phaser = phaserIter.next();
			useBoxesList.addAll(phaser.getUseBoxes());
		}
		
		useBoxesList.addAll(domains.getUseBoxes());
		
		for (Iterator<Local> localIter = locals.iterator(); localIter.hasNext();) {
			Local local = localIter.next();
			useBoxesList.add(new HjValueBox(local));
		}
		
		return useBoxesList;
	}

	public Type getType() {
		return RefType.v();
	}

	/**
	 * The clone shares the exit and back-edge lists and the locals, phasers and places lists; the
	 * domain is cloned.
	 */
	public Object clone() {
		// The copy takes the exit and back-edge lists as first given, not the boxes' current
		// units, and new boxes are made for them.
		HjForLoopRegionExpr copy = new HjForLoopRegionExpr(
						   (Stmt) entryStmtBox.getUnit(),
						   exitStmts,
						   backEdgeStmts,
			   			   regionExit);
		copy.locals = locals;
		copy.phasers = phasers;
		copy.places = places;
		copy.domains = domains == null ? null : domains.clone();
		copy.hasBranch = hasBranch;
		return copy;
	}

	public String toString() {
		// The prefix comes from entryType(), so it follows any override; for example, locals i and
		// j give "ForLoopRegion Entry Locals: i j " before the domain, places and phasers
		// sections.
		String str = entryType() + "Region Entry " + "Locals: ";
		for (Iterator<Local> localIter = locals.iterator(); localIter.hasNext();) {
			Local local = localIter.next();
			str += local + " ";
		}
		
		str += "\n Region Loop Domains: " + domains;
		
		str += "\n Region Places: ";
		for (Iterator<Place> placeIter = places.iterator(); placeIter.hasNext();) {
			Place place = placeIter.next();
			str += place + " ";
		}
		
		str += "\n Region Phasers: ";
		for (Iterator<Phaser> phaserIter = phasers.iterator(); phaserIter.hasNext();) {
			Phaser phaser = phaserIter.next();
			str += phaser + " ";
		}

		return str;
	}
	public String entryType() {
		return "ForLoop";
	}
}

/*
 * Entry expression of a ForEach region that holds the loop's locals, phasers, places and loop
 * domain. Its use boxes combine those of the places, any phasers and the domain, plus a new box
 * for each local. Dataflow code reading them therefore sees every value the region depends on. The
 * phaser list may be null when a constructor gets null. For that reason the phaser methods create
 * a linked list on demand, and the read paths check for null. The locals, places and domain are
 * used without null checks.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.RefType;
import soot.Type;

public class HjForEachRegionExpr extends HjRegionEntry implements
		ForEachRegionExpr {
	protected List<Local> locals;

	/**
	 * May be null; addPhaser and addPhasers create it, and the other readers check for null.
	 */
	protected List<Phaser> phasers;

	protected List<Place> places;

	/**
	 * The no-argument constructor leaves this null, yet getUseBoxes, clone and toString
	 * dereference it, so it must be set first.
	 */
	protected LoopDomain domains;

	public HjForEachRegionExpr() {
		super();
		locals = new ArrayList<Local>();
		phasers = new ArrayList<Phaser>();
		places = new ArrayList<Place>();
	}

	public HjForEachRegionExpr(List<Local> locals, List<Phaser> phasers,
			List<Place> places, LoopDomain domains) {
		super();
		// All three lists are stored as given, not copied.
		this.locals = locals;
		this.phasers = phasers;
		this.places = places;
		this.domains = domains;
	}

	public HjForEachRegionExpr(List<Local> locals, List<Phaser> phasers,
			List<Place> places, LoopDomain domains, RegionExit regionExit) {
		super();
		this.locals = locals;
		this.phasers = phasers;
		this.places = places;
		this.domains = domains;
		this.regionExit = regionExit;
	}

	public void addLocal(Local local) {
		locals.add(local);
	}

	public List<Local> getLocals() {
		return locals;
	}

	public void addLocals(List<Local> localList) {
		locals.addAll(localList);
	}

	public void setLocals(List<Local> localList) {
		locals = localList;
	}

	public void setPhasers(List<Phaser> phaserList) {
		phasers = phaserList;
	}

	public List<Phaser> getPhasers() {
		return phasers;
	}

	public void setDomains(LoopDomain domains) {
		this.domains = domains;
	}

	public LoopDomain getDomains() {
		return domains;
	}

	public boolean addPhaser(Phaser phaser) {
		// Creates the list on first add when none was supplied.
		if (phasers == null)
			createPhaserList();
		// Duplicates are refused and reported with false.
		if (phasers.contains(phaser))
			return false;
		phasers.add(phaser);
		return true;
	}

	private void createPhaserList() {
		phasers = new LinkedList<Phaser>();
	}

	public void addPhasers(List<Phaser> phaserList) {
		if (phasers == null)
			createPhaserList();
		phasers.addAll(phaserList);
	}

	public boolean removePhaser(Phaser phaser) {
		if (phasers != null && phasers.contains(phaser)) {
			phasers.remove(phaser);
			return true;
		}
		return false;
	}

	public boolean hasPhaser(Phaser phaser) {
		if (phasers == null)
			return false;
		return phasers.contains(phaser);
	}

	public void setPlaces(List<Place> places) {
		this.places = places;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public boolean addPlace(Place place) {
		// Null and duplicate places are both refused and reported with false.
		if (place == null || places.contains(place))
			return false;
		places.add(place);
		return true;
	}

	public void addPlaces(List<Place> placeList) {
		places.addAll(placeList);
	}

	public boolean removePlace(Place place) {
		if (places.contains(place)) {
			places.remove(place);
			return true;
		}
		return false;
	}

	public boolean hasPlace(Place place) {
		return places.contains(place);
	}

	public List getUseBoxes() {
		ArrayList useBoxesList = new ArrayList();
		Iterator<Place> placeIter = places.iterator();
		while (placeIter.hasNext()) {
			useBoxesList.addAll(placeIter.next().getUseBoxes());
		}
		// The places come first, then the phasers, the domain and the locals.
		if (phasers != null) {
			Iterator<Phaser> phaserIter = phasers.iterator();
			while (phaserIter.hasNext()) {
				useBoxesList.addAll(phaserIter.next().getUseBoxes());
			}
		}
		useBoxesList.addAll(domains.getUseBoxes());
		Iterator<Local> localIter = locals.iterator();
		while (localIter.hasNext()) {
			// Each call wraps every local in a new box. Changing what such a box holds does not
			// replace the local in this expression's list.
			useBoxesList.add(new HjValueBox(localIter.next()));
		}
		return useBoxesList;
	}

	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		// Only the domain goes through its own clone. The three lists and the region exit are
		// passed as the same objects.
		return new HjForEachRegionExpr(locals, phasers, places,
				domains.clone(), regionExit);
	}

	public String toString() {
		String str = entryType() + "Region Entry Locals: ";
		Iterator<Local> localIter = locals.iterator();
		while (localIter.hasNext()) {
			str = str + localIter.next() + " ";
		}
		str = str + "\n Region Loop Domains: " + domains;
		str = str + "\n Region Places: ";
		Iterator<Place> placeIter = places.iterator();
		while (placeIter.hasNext()) {
			str = str + placeIter.next() + " ";
		}
		str = str + "\n Region Phasers: ";
		// Phasers are printed only when the list exists. Otherwise the label is followed by
		// nothing.
		if (phasers != null) {
			Iterator<Phaser> phaserIter = phasers.iterator();
			while (phaserIter.hasNext()) {
				str = str + phaserIter.next() + " ";
			}
		}

		return str;
	}

	public String entryType() {
		return "ForEach";
	}
}

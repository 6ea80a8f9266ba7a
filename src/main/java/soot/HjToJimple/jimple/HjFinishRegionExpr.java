/*
 * Entry expression of a finish region that keeps a list of places and reports their use boxes as
 * its own. Places can be added, removed and queried. addPlace refuses duplicates but addPlaces
 * does not. The region exit is set only through a constructor. Its type is a bare reference type,
 * and its printed form names the region kind.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.Place;
import soot.RefType;
import soot.Type;

public class HjFinishRegionExpr extends HjRegionEntry implements
		FinishRegionExpr {
	protected List<Place> places;

	public HjFinishRegionExpr() {
		super();
		places = new ArrayList<Place>();
	}

	public HjFinishRegionExpr(List<Place> places) {
		super();
		// The caller's list is stored as it is, so later changes made through either reference are
		// shared.
		this.places = places;
	}

	public HjFinishRegionExpr(List<Place> places, RegionExit regionExit) {
		super();
		this.places = places;
		this.regionExit = regionExit;
	}

	public void setPlaces(List<Place> places) {
		this.places = places;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public boolean addPlace(Place place) {
		// A duplicate is refused and reported with false; nothing is changed.
		if (places.contains(place))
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
		return useBoxesList;
	}

	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		// The clone holds the same place list and region exit objects as this expression.
		return new HjFinishRegionExpr(places, regionExit);
	}

	public String toString() {
		return entryType() + "Region Entry";
	}

	public String entryType() {
		return "Finish";
	}
}

/*
 * Region-entry expression that carries a mutable list of places and accepts a Soot switch visitor.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Place;
import soot.util.Switch;

public interface FinishRegionExpr extends RegionEntry {
    public void apply(Switch sw);

    public void setPlaces(List<Place> placesList);

    public List<Place> getPlaces();

    /**
     * The boolean result lets an implementation report whether the list changed, and the same
     * holds for removePlace.
     */
    public boolean addPlace(Place place);

    public void addPlaces(List<Place> placesList);

    public boolean removePlace(Place place);

    public boolean hasPlace(Place place);
}

/*
 * Region entry for an async region. It has accessors for its list of phasers and its list of
 * places, a getter for a single place and an isPhased query. Switch dispatch goes through apply.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.util.Switch;

public interface AsyncRegionExpr extends RegionEntry {

	public void apply(Switch sw);
	public void setPhasers(List<Phaser> phasers);
	public List<Phaser> getPhasers();
	public boolean addPhaser(Phaser p);
	public void addPhasers(List<Phaser> phasers);
	public boolean removePhaser(Phaser p);
	public boolean hasPhaser(Phaser p);
	
	public void setPlaces(List<Place> place);
	public List<Place> getPlaces();
	public Place getPlace();
	public boolean addPlace(Place place);
	public void addPlaces(List<Place> place);
	public boolean removePlace(Place place);
	public boolean hasPlace(Place place);
	public boolean isPhased();
}

/*
 * Region entry for an at-each region. It carries a list of locals, a Dist whose presence isDist
 * reports, and an HjArray. It also holds lists of phasers and places that can be added, removed
 * and tested for membership. Switch dispatch goes through apply.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjArray;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.util.Switch;

public interface AtEachRegionExpr extends RegionEntry {
	public void apply(Switch sw);

	public void addLocal(Local local);
	public List<Local> getLocals();
	public void addLocals(List<Local> locals);
	public void setLocals(List<Local> locals);
	public boolean isDist();
	public void setDist(Dist dist);
	public Dist getDist();
	public void setHjArray(HjArray hjArray);
	public HjArray getHjArray();
	
	public void setPhasers(List<Phaser> phasers);
	public List<Phaser> getPhasers();
	public boolean addPhaser(Phaser phaser);
	public void addPhasers(List<Phaser> phasers);
	public boolean removePhaser(Phaser phaser);
	public boolean hasPhaser(Phaser phaser);

	public boolean addPlace(Place place);
	public void addPlaces(List<Place> place);
	public boolean removePlace(Place place);
	public boolean hasPlace(Place place);

}

/*
 * Region-entry expression for a for-each region that holds one loop domain and three separate
 * collections: loop locals, phasers and places. Each collection has set, get, add-one and add-many
 * methods. Phasers and places also offer remove and membership tests that return booleans. Nothing
 * in the interface requires the calls in any order.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.util.Switch;

public interface ForEachRegionExpr extends RegionEntry {
    public void apply(Switch sw);

    public void addLocal(Local local);

    public List<Local> getLocals();

    public void addLocals(List<Local> locals);

    public void setLocals(List<Local> locals);

    /**
     * Takes a single LoopDomain object rather than a list, and getDomains returns that same kind.
     */
    public void setDomains(LoopDomain domains);

    public LoopDomain getDomains();

    public void setPhasers(List<Phaser> phasersList);

    public List<Phaser> getPhasers();

    public boolean addPhaser(Phaser phaser);

    public void addPhasers(List<Phaser> phasersList);

    public boolean removePhaser(Phaser phaser);

    public boolean hasPhaser(Phaser phaser);

    public void setPlaces(List<Place> placesList);

    public List<Place> getPlaces();

    public boolean addPlace(Place place);

    public void addPlaces(List<Place> placesList);

    public boolean removePlace(Place place);

    public boolean hasPlace(Place place);
}

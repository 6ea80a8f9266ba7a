/*
 * Models the entry of an async region, with the phasers it registers with and the places it may
 * run at. The phaser list is created only on the first add, so a null list means the region is not
 * phased. The public constructor sets up the places list empty. Single adds keep each phaser or
 * place at most once, and getPlace reduces the place list to at most one place.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.RefType;
import soot.Type;

public class HjAsyncRegionExpr extends HjRegionEntry implements AsyncRegionExpr {
    /** Phasers for barrier synchronization amongst sibling asyncs. */
    protected List<Phaser> phasers;

    /** Place in which this activity is to be spawned. */
    protected List<Place> places;

    private HjAsyncRegionExpr(List<Phaser> phasers, List<Place> places, RegionExit regionExit) {
        super(regionExit);
        this.phasers = phasers;
        this.places = places;
    }

    public HjAsyncRegionExpr() {
        this(null, new ArrayList<Place>(), null);
    }

    public void setPhasers(List<Phaser> l) {
        this.phasers = l;
    }

    public List<Phaser> getPhasers() {
        return phasers;
    }

    /**
     * Creates the list on first use, and returns false without any change for a phaser already
     * present.
     */
    public boolean addPhaser(Phaser p) {
        if (phasers == null) {
            createPhaserList();
        }

        if (phasers.contains(p)) {
            return false;
        }

        phasers.add(p);
        return true;
    }

    private void createPhaserList() {
        this.phasers = new LinkedList<Phaser>();
    }

    public void addPhasers(List<Phaser> p) {
        if (phasers == null) {
            createPhaserList();
        }

        // Adds every element, including any already in the list.
        phasers.addAll(p);
    }

    public boolean removePhaser(Phaser p) {
        if (phasers == null || !phasers.contains(p)) {
            return false;
        }

        phasers.remove(p);
        return true;
    }

    public boolean hasPhaser(Phaser p) {
        if (phasers == null) {
            return false;
        }

        return phasers.contains(p);
    }

    public void setPlaces(List<Place> p) {
        this.places = p;
    }

    public List<Place> getPlaces() {
        return places;
    }

    /**
     * Returns null for a null or empty list and the only place for one entry; two or more places
     * throw a RuntimeException.
     */
    public Place getPlace() {
        if (places != null) {
            if (places.size() == 1) {
                return places.get(0);
            } else if (places.size() != 0) {
                throw new RuntimeException("More than one place for one activity " + places.size());
            }
        }

        return null;
    }

    public boolean addPlace(Place p) {
        // Null places and places already present are rejected with false.
        if (p == null || places.contains(p)) {
            return false;
        }

        places.add(p);
        return true;
    }

    public void addPlaces(List<Place> p) {
        places.addAll(p);
    }

    public boolean removePlace(Place p) {
        if (places.contains(p)) {
            places.remove(p);
            return true;
        }

        return false;
    }

    public boolean hasPlace(Place p) {
        return places.contains(p);
    }

    /**
     * Collects the use boxes of every phaser, then of every place, in list order.
     */
    public List getUseBoxes() {
        ArrayList useBoxesList = new ArrayList();

        if (phasers != null) {
            for (Phaser phaser : phasers) {
                useBoxesList.addAll(phaser.getUseBoxes());
            }
        }

        for (Place place : places) {
            useBoxesList.addAll(place.getUseBoxes());
        }

        return useBoxesList;
    }

    @Override
    public Type getType() {
        return RefType.v();
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        // The copy shares the phaser list, the place list and the region exit with this
        // expression.
        return new HjAsyncRegionExpr(phasers, places, regionExit);
    }

    public String toString() {
        String str = entryType() + "Region Entry";

        // Only the first place is shown, even when more are present.
        if (places != null && places.size() > 0) {
            str += (" in place: " + places.get(0));
        }

        return str;
    }

    public String entryType() {
        return "Async";
    }

    public boolean isPhased() {
        // True once a phaser list exists, even if removePhaser has since emptied it.
        return phasers != null;
    }
}

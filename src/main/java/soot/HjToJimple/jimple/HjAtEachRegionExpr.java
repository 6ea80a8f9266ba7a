/*
 * Models the entry of an at-each region. It holds the locals the region uses, the phasers it
 * registers with, and one object that is either a distribution or an HjArray. Uses are gathered
 * from all three. The place methods store nothing and report false, since this region keeps no
 * places.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjArray;
import soot.HjToJimple.util.HjObject;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.RefType;
import soot.Type;

public class HjAtEachRegionExpr extends HjRegionEntry implements AtEachRegionExpr {

    protected List<Local> locals; // The locals used by this region

    /** Phasers for barrier synchronization amongst sibling asyncs. */
    protected List<Phaser> phasers;

    /** The distribution, or an HjArray. */
    protected HjObject dist;

    /**
     * Starts with empty locals and phaser lists and no distribution.
     */
    public HjAtEachRegionExpr() {
        super();
        this.locals = new ArrayList<Local>();
        this.phasers = new ArrayList<Phaser>();
    }

    /**
     * Stores the given lists as they are, so the caller and this expression share them.
     */
    public HjAtEachRegionExpr(List<Local> locals, List<Phaser> phasers, HjObject dist) {
        super();
        this.locals = locals;
        this.phasers = phasers;
        this.dist = dist;
    }

    public HjAtEachRegionExpr(List<Local> locals, List<Phaser> phasers, HjObject dist, RegionExit regionExit) {
        super();
        this.locals = locals;
        this.phasers = phasers;
        this.dist = dist;
        this.regionExit = regionExit;
    }

    public void addLocal(Local l) {
        locals.add(l);
    }

    public List<Local> getLocals() {
        return locals;
    }

    public void addLocals(List<Local> l) {
        locals.addAll(l);
    }

    public void setLocals(List<Local> l) {
        this.locals = l;
    }

    public void setPhasers(List<Phaser> l) {
        this.phasers = l;
    }

    public List<Phaser> getPhasers() {
        return phasers;
    }

    /**
     * Tells which kind dist holds; getDist and getHjArray cast without checking, so calling the
     * wrong one throws ClassCastException, while a null dist gives null from both.
     */
    public boolean isDist() {
        return dist instanceof Dist;
    }

    public void setDist(Dist d) {
        this.dist = d;
    }

    public Dist getDist() {
        return (Dist) dist;
    }

    public void setHjArray(HjArray a) {
        this.dist = a;
    }

    public HjArray getHjArray() {
        return (HjArray) dist;
    }

    /**
     * Returns false without any change for a phaser already present; addPhasers does not check for
     * duplicates.
     */
    public boolean addPhaser(Phaser p) {
        if (phasers.contains(p)) {
            return false;
        }

        phasers.add(p);
        return true;
    }

    public void addPhasers(List<Phaser> p) {
        phasers.addAll(p);
    }

    public boolean removePhaser(Phaser p) {
        if (phasers.contains(p)) {
            phasers.remove(p);
            return true;
        }

        return false;
    }

    public boolean hasPhaser(Phaser p) {
        return phasers.contains(p);
    }

    /**
     * Always reports false, because places are never stored here.
     */
    public boolean addPlace(Place p) {
        return false;
    }

    public void addPlaces(List<Place> p) {
        // places are ignored by this region
    }

    public boolean removePlace(Place p) {
        return false;
    }

    public boolean hasPlace(Place p) {
        return false;
    }

    @SuppressWarnings("unchecked")
    public List getUseBoxes() {
        // Lists the distribution's uses, then the phasers' uses, then one new HjValueBox per
        // local, so the boxes returned for locals are not kept by this object.
        ArrayList useBoxesList = new ArrayList();

        if (dist != null) {
            useBoxesList.addAll(dist.getUseBoxes());
        }

        if (phasers != null) {
            for (Phaser phaser : phasers) {
                useBoxesList.addAll(phaser.getUseBoxes());
            }
        }

        for (Local local : locals) {
            useBoxesList.add(new HjValueBox(local));
        }

        return useBoxesList;
    }

    @Override
    public Type getType() {
        return RefType.v();
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        // Clones the distribution but shares the locals list, the phaser list and the region exit.
        return new HjAtEachRegionExpr(locals, phasers, dist.clone(), regionExit);
    }

    /**
     * Builds multi-line text listing the locals, then the phasers, then the distribution.
     */
    public String toString() {
        String str = entryType() + "Region Entry Locals: ";

        for (Local local : locals) {
            str += (local + " ");
        }

        str += "\n Region Phasers: ";

        for (Phaser phaser : phasers) {
            str += (phaser + " ");
        }

        str += "\n Distribution: " + dist;

        return str;
    }

    public String entryType() {
        return "AtEach";
    }
}

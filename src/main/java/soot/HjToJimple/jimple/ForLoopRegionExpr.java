/*
 * Region-entry expression for a for loop that carries the same locals, domain, phaser and place
 * collections as the for-each form. It also stores control-flow anchors in the statement graph:
 * one loop entry statement, plus lists of loop-exit and back-edge statements. A branch flag
 * completes it, read and written through two overloads that share one name.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.jimple.Stmt;
import soot.util.Switch;

public interface ForLoopRegionExpr extends RegionEntry {
    public void apply(Switch sw);

    public void addLocal(Local local);

    public List<Local> getLocals();

    public void addLocals(List<Local> locals);

    public void setLocals(List<Local> locals);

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

    /**
     * Entry, exits and back edges are Jimple statements, so they refer to units that already sit
     * in a method body.
     */
    public Stmt getLoopEntry();

    public void setLoopEntry(Stmt loopEntry);

    public List<Stmt> getLoopExits();

    public void addLoopExit(Stmt loopExit);

    public void setLoopExits(List<Stmt> loopExits);

    public List<Stmt> getBackEdges();

    public void addBackEdge(Stmt backEdge);

    public void setBackEdges(List<Stmt> backEdges);

    public boolean hasBranch();

    /**
     * Setter form of hasBranch, while the no-argument overload reads the flag.
     */
    public void hasBranch(boolean _hasBranch);
}

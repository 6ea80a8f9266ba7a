/*
 * Declares what the entry of a sequential loop region exposes to the HJ passes: a labelled flag,
 * the loop's locals, its domain, and the statements at its entry, exits and back edges.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.LoopDomain;
import soot.Local;
import soot.jimple.Stmt;

/**
 * Entry of a sequential loop region. A labelled loop carries its locals and domain.
 */
public interface LoopRegionExpr extends RegionEntry {
    public boolean isLabeled();

    public void addLocal(Local newLocal);

    public List<Local> getLocals();

    public void addLocals(List<Local> newLocals);

    public void setLocals(List<Local> newLocals);

    public void setDomains(LoopDomain newDomains);

    public LoopDomain getDomains();

    public Stmt getLoopEntry();

    public void setLoopEntry(Stmt s);

    public List<Stmt> getLoopExits();

    public void addLoopExit(Stmt s);

    public void setLoopExits(List<Stmt> exits);

    public List<Stmt> getBackEdges();

    public void addBackEdge(Stmt s);

    public void setBackEdges(List<Stmt> list);

    public boolean hasBranch();

    /**
     * This boolean overload sets the branch flag that the no-argument form reads.
     */
    public void hasBranch(boolean value);
}

package soot.HjToJimple.jimple;

import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.Local;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.GotoStmt;
import soot.jimple.IfStmt;
import soot.jimple.JimpleBody;
import soot.jimple.NopStmt;
import soot.jimple.Stmt;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.CompleteUnitGraph;
import soot.toolkits.graph.MHGDominatorsFinder;
import soot.toolkits.graph.MHGPostDominatorsFinder;
import soot.toolkits.graph.SimpleDominatorsFinder;
import soot.toolkits.scalar.SimpleLocalDefs;

/*
 * Tools for dominator information on Hj.
 */

public class HjWSTool
{
    protected  JimpleBody body;
    protected SimpleLocalDefs localDefs;
    protected MHGDominatorsFinder mhgDominator;    
    protected MHGPostDominatorsFinder mhgPostDominator;
    protected SimpleDominatorsFinder sDominator;

    /**
     * Nops must be removed before the graphs are built, or the dominator data would refer to units
     * no longer in the body.
     */
    public HjWSTool(Body body) {
        this.body = (JimpleBody)body;

        // Eliminate all the nop regionStmt
        eliminateNops(body);
        
	   localDefs = new SimpleLocalDefs(new CompleteUnitGraph(body));    
        
        mhgDominator = new MHGDominatorsFinder(new BriefUnitGraph(body));
    
        mhgPostDominator = new MHGPostDominatorsFinder(new BriefUnitGraph(body));
    }

/**
 * Eliminate all the Nop region 
 */
protected void eliminateNops(Body body) {
     Unit unit;
     // A snapshot iterator lets units be removed while the loop walks them.
     Iterator it=body.getUnits().snapshotIterator();
     while(it.hasNext()) {
      unit=(Unit)it.next();
      if(unit instanceof RegionStmt) {
       RegionStmt regionStmt=(RegionStmt)unit;
       if(regionStmt.getRegionExpr() instanceof NopRegionExpr) {
        body.getUnits().remove(unit);
       }
      }
     } 
     
    }
    
    public Body getBody() {
        return body;
    }

    /**
     * Fallback when the dominator finder gives no immediate dominator: for if and nop
     * statements the predecessor is returned, otherwise, if several boxes point to stmt,
     * the first if or goto statement targeting it.
     * 
     * @return the dominating statement, or null if none was found
     */
    protected Stmt seekDom(Stmt stmt)
    {
        // If and nop statements fall back to their textual predecessor, which may be null at the
        // head.
        if ((stmt instanceof IfStmt) || (stmt instanceof NopStmt))
            return (Stmt)(body.getUnits().getPredOf(stmt));

        List ptt = stmt.getBoxesPointingToThis();
        // A statement with one or no incoming box gets no fallback and yields null.
        if (ptt.size() > 1) {
            Iterator<Unit> unitIter = body.getUnits().iterator();
            while (unitIter.hasNext()) {
                Unit unit = unitIter.next(); 
                if (unit instanceof IfStmt) {
                    if (((IfStmt)unit).getTarget() == stmt)
                        return (Stmt)unit;
                }
                else if (unit instanceof GotoStmt) {
                    if (((GotoStmt)unit).getTarget() == stmt)
                        return (Stmt)unit;
                }
            }
        }
        return null;
    }

    /**
     * Checks whether a statement dominating labelStmt defines the local local.
     * 
     * @param labelStmt The statement in question.
     * @param local The local in question.
     * @return true if a dominator of labelStmt other than itself defines local, false otherwise.
     */
    public boolean shouldSave(Stmt labelStmt, Local local)
    {
	// Empty dominator sets come from units outside the graph; walk back until one has dominators,
	// and give up when getPredOf fails at the head.
	List dominators = mhgDominator.getDominators(labelStmt);

        Stmt stmt;

        while (dominators == null || dominators.size() == 0) {
            try {
                labelStmt = (Stmt)body.getUnits().getPredOf(labelStmt);
                dominators = mhgDominator.getDominators(labelStmt);
            }
            catch (Exception e) {
                return false;
            }
        }

        stmt = (Stmt)mhgDominator.getImmediateDominator(labelStmt);
        if (stmt == null)
            stmt = seekDom(labelStmt);

        // Climbs the dominator chain; the seekDom fallback can end it early by returning null.
        while (stmt != null) {
            // We don't care if the stmt is the label
            // we are checking. We want to make sure
            // that there is another def that doms
            // that label stmt.
            if (stmt == labelStmt) {
                Stmt nextDom = (Stmt)mhgDominator.getImmediateDominator(stmt);
                if (nextDom == null)
                    stmt = seekDom(stmt);
                else
                    stmt = nextDom;
                continue;
            }

            List defBoxes = stmt.getDefBoxes();
            Iterator defBoxIt = defBoxes.iterator();
            while(defBoxIt.hasNext()) {
                Value defValue = ((ValueBox)defBoxIt.next()).getValue();
                // Identity comparison: only this exact Local object is a match.
                if (defValue == local)
                    return true;
            }
            Stmt nextDom = (Stmt)mhgDominator.getImmediateDominator(stmt);
            if (nextDom == null)
                stmt = seekDom(stmt);
            else
                stmt = nextDom;
        }
        return false;
    }

    /**
     * Scans backwards for an entry whose expression type matches the connected entry's; every
     * exception is swallowed.
     */
    public RegionStmt getRegionEntry(RegionStmt regionExit)
    {
        Stmt stmt = regionExit;
        RegionStmt regionEntry = (RegionStmt)regionExit.getConnect();
        while (stmt != null) {
            try {
                stmt = (Stmt)(body.getUnits().getPredOf(stmt));
                if (stmt instanceof RegionStmt) 
                {
                    RegionStmt regionStmt = (RegionStmt)stmt;
                    if (regionStmt.isRegionEntry() && 
                        (regionStmt.getRegionExpr().getType().equals(regionEntry.getRegionExpr().getType())))
                        return regionStmt;
                }
            } catch(Exception e) {}
        }
       return null;
    }

    /**
     * Checks whether a dominator of labelStmt, or a preceding statement that post-dominates
     * the first non-identity statement, defines the local local.
     * 
     * @param labelStmt The statement in question.
     * @param local The local in question.
     * @return true if such a definition of local is found, false otherwise.
     */
    public boolean shouldSave_(Stmt labelStmt, Local local)
    {
	    List dominators = mhgDominator.getDominators(labelStmt);

        Stmt stmt;

        // A set of size one holds only the start node, so it is no use; a goto predecessor stops
        // the search with false.
        while (dominators == null || dominators.size() == 1) { // All nodes are dominated by the start node in a CFG
            try {
                labelStmt = (Stmt)body.getUnits().getPredOf(labelStmt);
                if (labelStmt instanceof GotoStmt)
                     return false;
		dominators = mhgDominator.getDominators(labelStmt);
            }
            catch (Exception e) {
                return false;
            }
        }

	    Iterator domIter = mhgDominator.getDominators(labelStmt).iterator();

        stmt = null;

	    // stmt ends as the last dominator visited, which is where the backward scan below starts.
	    while(domIter.hasNext()) {
            stmt = (Stmt) domIter.next();
            List defBoxes = stmt.getDefBoxes();
            Iterator defBoxIt = defBoxes.iterator();
            while(defBoxIt.hasNext()) {
                Value defValue = ((ValueBox)defBoxIt.next()).getValue();
                if (defValue == local)
                   return true;
            } 
        }
       
        if (body.getFirstNonIdentityStmt() == null) return false;
            
        // This list is added to, so the finder's own stored set changes too.
        List postDoms = mhgPostDominator.getDominators(body.getFirstNonIdentityStmt()); 
        postDoms.add(body.getFirstNonIdentityStmt());

        // Walk backwards from the last dominator visited
        while (stmt != null) {
            try {
                stmt = (Stmt)body.getUnits().getPredOf(stmt);
                // Skips the label itself without touching its definitions.
                if (stmt == labelStmt) continue;
                if (postDoms.contains(stmt)) {
                    List defBoxes = stmt.getDefBoxes();
                    Iterator defBoxIt = defBoxes.iterator();
                    while(defBoxIt.hasNext()) {
                       Value defValue = ((ValueBox)defBoxIt.next()).getValue();
                       if (defValue == local)
                          return true;
                    } 
                }
            } catch(Exception e) {
                stmt = null;
            }
       }                                
       return false;
    }

}

/*
 * Adds an optional label statement to a region statement; the full constructor sets it and clone
 * carries it over.
 */
package soot.HjToJimple.jimple;

import soot.HjToJimple.util.RSTNode;
import soot.jimple.Stmt;

/**
 * A region statement with an optional label statement (see Region1TStmt).
 */
public class HjRegion1TStmt extends HjRegionStmt implements Region1TStmt
{
    protected Stmt labelStmt;

    /**
     * With this constructor the label field stays null, so getLabel returns null.
     */
    public HjRegion1TStmt(Region c)
    {
        super(c);
    }

    public HjRegion1TStmt(Region c, Stmt connectStmt, Stmt labelStmt, RSTNode rstNode, int scratchVal)
    {
        super(c, connectStmt, rstNode, scratchVal);
        this.labelStmt = labelStmt;
    }

    public RegionStmt getLabel()
    {
        return (RegionStmt) labelStmt;
    }

    public Object clone()
    {
        HjRegion1TStmt copy = (HjRegion1TStmt) super.clone();
        copy.labelStmt = labelStmt;
        return copy;
    }
}

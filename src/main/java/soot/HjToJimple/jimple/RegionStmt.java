package soot.HjToJimple.jimple;

import soot.HjToJimple.util.RSTNode;
import soot.ValueBox;
import soot.jimple.Stmt;

/**
 * A statement marking the entry or the exit of a region. Entry and exit statements are connected
 * to each other.
 */
public interface RegionStmt extends Stmt {
    public boolean containsRegionExpr();

    public String entryType();

    public void setRegionExpr(Region regionExpr);

    public Region getRegionExpr();

    public ValueBox getRegionExprBox();

    public void setConnect(RegionStmt stmt);

    /**
     * For an entry, the exit; null marks a region without an exit, a leaf in the tree and not a
     * nested region in the graph.
     */
    public Stmt getConnect();

    public void setRSTNode(RSTNode rstNode);

    public RSTNode getRSTNode();

    public boolean isRegionEntry();

    public boolean isRegionExit();

    public boolean isAsyncRegion();

    public boolean isFinishRegion();

    public boolean isForEachRegion();

    public boolean isForLoopRegion();

    public boolean isNextRegion();

    /**
     * A free integer slot for passes, copied in through the statement's constructor.
     */
    public int getScratch();

    public void setScratch(int val);
}

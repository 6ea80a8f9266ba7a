/*
 * Wraps a Region expression in a RegionExprBox so that it can stand in a Jimple unit chain as a
 * statement. An entry statement and its exit statement point at each other through connectStmt,
 * and the static setConnect sets both links. Kind queries such as isAsyncRegion read the entry's
 * expression, and on an exit they follow connectStmt to reach it. Use boxes, def boxes and the
 * invoke-expression accessors all pass through to the wrapped region. An exit whose partner is a
 * loop region reports that it branches, and its single unit box targets that partner.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.HjUnitBox;
import soot.HjToJimple.util.RSTNode;
import soot.Unit;
import soot.UnitBox;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.jimple.InvokeExpr;
import soot.jimple.JimpleToBafContext;
import soot.jimple.Stmt;
import soot.jimple.internal.AbstractStmt;
import soot.util.Switch;

/**
 * This class represent a Region statement in Hj
 */

public class HjRegionStmt extends AbstractStmt implements RegionStmt
{
    /**
     * Holds the wrapped Region; it stays null after the no-argument constructor until
     * setRegionExpr is called.
     */
    protected RegionExprBox regionExprBox;
    /**
     * Partner statement: an entry holds its exit and an exit holds its entry; the exit-side
     * queries cast it to RegionStmt.
     */
    protected Stmt connectStmt;
    protected RSTNode rstNode;
    /**
     * Integer carried along with the statement and copied by clone; nothing in this class reads it
     * besides getScratch.
     */
    protected int scratchVal;

    public HjRegionStmt() 
    {
    }

    public HjRegionStmt(Region c) 
    {
	    regionExprBox = new RegionExprBox(c);
    }

    public HjRegionStmt(Region c, Stmt connectStmt, RSTNode rstNode)
    {
     this.connectStmt = connectStmt;
     regionExprBox = new RegionExprBox(c);
     this.rstNode = rstNode;
    }
    public HjRegionStmt(Region c, Stmt connectStmt, RSTNode rstNode, int scratchVal)
    {
     this.connectStmt = connectStmt;
     regionExprBox = new RegionExprBox(c);
     this.rstNode = rstNode;
     this.scratchVal = scratchVal;
    }



    /**
     * Only the region expression is cloned; the partner statement and the RST node are shared with
     * the original. The clone is of the same class, built through its (Region) constructor.
     */
    public Object clone() 
    {
	try
	{
	    // The reflective call needs the runtime class to have a public (Region) constructor; if it
	    // does not, the exception is rethrown as a RuntimeException.
	    HjRegionStmt copy = getClass().getConstructor(Region.class).newInstance((Region)regionExprBox.getValue().clone());
	    copy.connectStmt = this.connectStmt;
	    copy.rstNode = this.rstNode;
	    copy.scratchVal = this.scratchVal;
	    return copy;
	}
	catch (ReflectiveOperationException e)
	{
	    throw new RuntimeException(e);
	}
    }
    public boolean containsRegionExpr() 
    {
	    // The null check on the box covers a statement built with the no-argument constructor.
	    return regionExprBox != null && regionExprBox.getValue() != null;
    }

    public String toString() 
    {
       return regionExprBox.toString();
    }

    public void toString(UnitPrinter up) 
    {
	    regionExprBox.toString(up);
    }

    /**
     * Entries report their own entryType, exits report "Exit", and any other expression throws.
     */
    public String entryType()  
    {
       if(regionExprBox.getValue() instanceof RegionEntry) 
       {
          return ((RegionEntry)regionExprBox.getValue()).entryType();
       }
       else if(regionExprBox.getValue() instanceof RegionExit) 
       {
          return "Exit";
       }
       else
       {
          throw new RuntimeException("Unknown expression in region stmt");
       }
    }
	

    /**
     * Creates the box on first use, so a statement built with the no-argument constructor can be
     * filled in later.
     */
    public void setRegionExpr(Region regionExpr) 
    {
	if(regionExprBox == null) 
     {
	    regionExprBox = new RegionExprBox(regionExpr);
    }
    else 
    {
	    regionExprBox.setValue(regionExpr);
    }
    }
    public Region getRegionExpr() 
    {
    return (Region)regionExprBox.getValue();
    }

    public ValueBox getRegionExprBox() 
    {
    return regionExprBox;
    }

    /**
     * Casts the boxed value to Region, so the box must already hold one.
     */
    public List getUseBoxes() 
    {
    return ((Region)regionExprBox.getValue()).getUseBoxes();
    }

    public List getDefBoxes() 
    {
     return ((Region)regionExprBox.getValue()).getDefBoxes();
    }

    public void apply(Switch sw) 
    {
        
    }
	
    public void setConnect(RegionStmt stmt)
    {
        connectStmt = stmt; 
    }
    
    public Stmt getConnect()
    {
        return connectStmt;
    }
    
    public void setRSTNode(RSTNode rstNode)
    {
     this.rstNode = rstNode;
    }
    
    public RSTNode getRSTNode()
    {
     return this.rstNode;
    }
    
    public boolean isRegionEntry()
    {
     return (regionExprBox.getValue() instanceof RegionEntry);
    }
    
    public boolean isRegionExit()
    {
     return (regionExprBox.getValue() instanceof RegionExit);
    }

    /**
     * For an exit, the kind comes from the connected entry's expression, so the link must be set
     * before this is called.
     */
    public boolean isAsyncRegion()
    {
        RegionEntry regionEntry=null;
        if(this.isRegionEntry())
        {
         regionEntry=(RegionEntry) regionExprBox.getValue();
        }
        else
        {
            regionEntry=(RegionEntry)((RegionStmt)getConnect()).getRegionExpr();   
        }
        return (regionEntry instanceof AsyncRegionExpr);
    }
    /**
     * Unlike the other kind queries, this one returns false for an exit without looking at its
     * partner.
     */
    public boolean isFinishRegion()
    {
     RegionEntry regionEntry=null;
     if(this.isRegionEntry())
     {
         regionEntry=(RegionEntry) regionExprBox.getValue();
         return  (regionEntry instanceof FinishRegionExpr);
     }
     else
     {
         return false;
     }

    }

    public boolean isForEachRegion()
	{
		RegionEntry regionEntry=null;
		if(this.isRegionEntry()) 
		{
			regionEntry=(RegionEntry) regionExprBox.getValue();
		}
		else 
		{
			regionEntry=(RegionEntry)((RegionStmt)getConnect()).getRegionExpr();   
		}
		return (regionEntry instanceof ForEachRegionExpr);
	}
	
	 public boolean isForLoopRegion()
	{
		RegionEntry regionEntry=null;
		if(this.isRegionEntry()) 
		{
			regionEntry=(RegionEntry) regionExprBox.getValue();
		}
		else 
		{
			regionEntry=(RegionEntry)((RegionStmt)getConnect()).getRegionExpr();   
		}
		// Both ForLoopRegionExpr and LoopRegionExpr count as loop regions.
		return (regionEntry instanceof ForLoopRegionExpr) || (regionEntry instanceof LoopRegionExpr);
	}
	
	 public boolean isNextRegion()
	{
		RegionEntry regionEntry=null;
		if(this.isRegionEntry()) 
		{
			regionEntry=(RegionEntry) regionExprBox.getValue();
		}
		else 
		{
			regionEntry=(RegionEntry)((RegionStmt)getConnect()).getRegionExpr();   
		}
		return (regionEntry instanceof NextRegionExpr);
	}
	
    public int getScratch(){
    return scratchVal;
    }

    public void setScratch(int val){
     scratchVal=val;
    }

    public void convertToBaf(JimpleToBafContext context, List<Unit> out) {}

    public boolean fallsThrough() { return true; }

    /**
     * Only Region values are accepted; any other value throws.
     */
    public void setInvokeExpr(Value invokeExpr) 
    {
        if (invokeExpr instanceof Region) 
        {
            setRegionExpr((Region)invokeExpr);
        } 
        else 
        {
            throw new RuntimeException("The region stmt can only accept region expr");
        }
    }
    
    /**
     * The Region is returned directly as an InvokeExpr, so Region is a subtype of InvokeExpr.
     */
    public InvokeExpr getInvokeExpr() 
    {
        return getRegionExpr();
    }
    
    public ValueBox getInvokeExprBox() 
    {
        return regionExprBox;
    }

    /**
     * True only for an exit whose connected entry is a loop region; in that case getUnitBoxes
     * gives graph builders an edge from the exit to the entry.
     */
    public boolean branches()
    { 
        
        return (((regionExprBox.getValue() instanceof RegionExit) && ((RegionStmt)getConnect()).isForLoopRegion())); 
    }
    
    /**
     * Builds a new list on each call; it is empty unless branches() is true.
     */
    public List<UnitBox> getUnitBoxes(){
       ArrayList<UnitBox> boxList = new ArrayList<UnitBox>();
       if(branches()) {
           boxList.add(new HjUnitBox(getConnect()));
       }
       return boxList;
    }
    
    /**
     * Links both directions in one call; both statements must already exist.
     */
    public static void setConnect(RegionStmt entry, RegionStmt exit)
    {
        entry.setConnect(exit);
	    exit.setConnect(entry);
    }

}

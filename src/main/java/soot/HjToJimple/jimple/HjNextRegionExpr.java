package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.RefType;
import soot.Type;

/**
 *  HjNextRegionExpr implements the next statement.
 */
public class HjNextRegionExpr extends HjRegionEntry implements NextRegionExpr
{
    /**
     * The counter is shared by all instances and is not synchronized, so ids are unique only while
     * instances are created from one thread.
     */
    private static int regionCounter = 0;
    public int nextOperationId;

	public HjNextRegionExpr()
	{
        super();
        nextOperationId = regionCounter++;
	}

	public HjNextRegionExpr(RegionExit exit)
	{
		regionExit = exit;
        nextOperationId = regionCounter++;
	}

    public String getNextOperationId() {
        return nextOperationId + "";
    }
    
	/* Value implementation */
	public Type getType()
	{
		return RefType.v();
	}

	public Object clone()
	{
		// The clone takes a fresh id, so it is not equal to the original, and keeps the region
		// exit.
		return new HjNextRegionExpr(regionExit);
	}

	/* UseBox implementation */
	public List getUseBoxes()
	{
		return new ArrayList();
	}

	/* Object implementation */
	/**
	 * Returns a printable representation.
	 */
	public String toString()
	{
		// The word "Region Entry" is added only when the expression is tied to a region exit.
		if (regionExit != null)
		{
			return entryType() + "Region Entry";
		}

		return entryType();
	}

	public String entryType()
	{
		return "Next";
	}
}

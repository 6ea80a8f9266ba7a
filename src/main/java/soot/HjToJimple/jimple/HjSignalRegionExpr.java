package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.RefType;
import soot.Type;

/**
 * This class represent a Signal Expr in Hj
 * It is a region in R.
 * Signal statement does not contains a any expression.
 * It statement can be regarded as Signal().
 */

public class HjSignalRegionExpr extends HjRegionEntry implements SignalRegionExpr
{
    public HjSignalRegionExpr() 
    {	    
    }

    public Type getType() 
    {
        return RefType.v();
    }

    /**
     * A signal has no operands, so a fresh instance is a full copy.
     */
    public Object clone() 
    {
        return new HjSignalRegionExpr();
    }

    public List getUseBoxes() 
    {
        return new ArrayList();
    }

    public String toString() 
    {
     // A linked exit marks this as the opening of a region pair.
     if(regionExit != null) 
      {
       return entryType() + "Region Entry";
      } 	
       return entryType();
    }

   public String entryType() { return "Signal"; }
}

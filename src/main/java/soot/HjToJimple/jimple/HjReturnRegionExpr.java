/*
 * A return-region entry expression that carries an optional title. The title changes its entry
 * type, and toString adds "Region Entry" once the inherited regionExit is set.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.RefType;
import soot.Type;

/**
 * This class represent a return statement in Hj
 * It is a region in R.
 */

public class HjReturnRegionExpr extends HjRegionEntry implements ReturnRegionExpr
{
    private String returnTitle;
    public HjReturnRegionExpr() 
    {
	
    }

    public HjReturnRegionExpr(String  title)
    {
	returnTitle=title;
    }

    public Type getType() 
    {
        return RefType.v();
    }

    public Object clone() 
    {
        return new HjReturnRegionExpr();
    }

    public List getUseBoxes() 
    {
        return new ArrayList();
    }

    public String toString() 
    {
     if(regionExit != null) 
      {
       return entryType() + "Region Entry";
      } 	
       return entryType();
    }

   /**
    * With title "x" this yields "Return x " with a trailing space; with no title it yields
    * "Return".
    */
   public String entryType() { return (returnTitle!=null?("Return "+returnTitle+ " "):"Return"); }
}

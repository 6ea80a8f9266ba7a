package soot.HjToJimple.jimple;

/**
 * This class represent a Signal statement in Hj
 */
public class HjSignalRegionStmt extends HjRegionStmt implements SignalRegionStmt
{

    /**
     * The statement starts with no partner statement and no RST node.
     */
    public HjSignalRegionStmt(Region c) 
    {
	    super(c);
    }

}

/*
 * Region statement for a next operation, built entirely by HjRegionStmt.
 */
package soot.HjToJimple.jimple;

public class HjNextRegionStmt extends HjRegionStmt implements NextRegionStmt
{
    public HjNextRegionStmt(Region associatedRegion)
    {
        super(associatedRegion);
    }
}

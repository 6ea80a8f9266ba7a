package soot.HjToJimple.jimple;

/**
 * Marker interface grouping the region operators; it adds nothing to HjOperator.
 */
public interface HjRegionOper extends HjOperator
{
}

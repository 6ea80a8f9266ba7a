/*
 * Marker interface grouping point operators under HjOperator; it adds no members.
 */
package soot.HjToJimple.jimple;

public interface HjPointOper extends HjOperator 
{ 
}

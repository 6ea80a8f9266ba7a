/*
 * Marks distribution operators and adds no members to the operator interface.
 */
package soot.HjToJimple.jimple;

public interface HjDistOper extends HjOperator {
}

package soot.HjToJimple.jimple;

/*
 * A high-level representation of HJ array operations (array operator).
 * 
 * @see HjAbstractArrayOper
 * @see HjArrayAccess      - array accessor, i.e.  a[ @point ]
 * @see HjArrayConstructor - array constructor
 */
public interface HjArrayOper extends HjOperator {

}

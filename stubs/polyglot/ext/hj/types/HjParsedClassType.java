/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.ext.hj.types.constr.C_Var;
import polyglot.types.ParsedClassType;

/** A class type of HJ; for an array view, the properties base and offset of its type. */
public interface HjParsedClassType extends ParsedClassType {
    boolean isBased();

    C_Var base();

    boolean isZeroBased();

    boolean isOffsetSet();

    boolean isZeroOffset();

    C_Var offset();
}

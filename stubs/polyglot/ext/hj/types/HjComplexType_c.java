/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.types.TypeSystem;

/** complex32 and complex. */
public class HjComplexType_c extends HjPrimitiveType_c {
    public HjComplexType_c(TypeSystem ts, Kind kind) {
        super(ts, kind);
    }
}

/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types.constr;

import polyglot.ext.hj.types.HjType;

/** A literal term. */
public class C_Lit_c implements C_Lit {
    private final Object val;
    private final HjType type;

    public C_Lit_c(Object val, HjType type) {
        this.val = val;
        this.type = type;
    }

    public Object val() {
        return val;
    }
}

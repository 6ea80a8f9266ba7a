/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types.constr;

import polyglot.ast.Special;
import polyglot.ext.hj.types.HjType;

/** A special variable term. */
public class C_Special_c implements C_Special {
    private final Special.Kind kind;
    private final HjType type;

    public C_Special_c(Special.Kind kind, HjType type) {
        this.kind = kind;
        this.type = type;
    }
}

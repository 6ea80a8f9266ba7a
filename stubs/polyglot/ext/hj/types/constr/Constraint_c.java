/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types.constr;

import java.util.ArrayList;
import java.util.List;

import polyglot.ext.hj.types.HjTypeSystem;

/** A conjunction of equalities between terms. */
public class Constraint_c implements Constraint {
    private final List<C_Var[]> bindings = new ArrayList<C_Var[]>();

    /** The constraint v1 == v2. */
    public static Constraint makeBinding(C_Var v1, C_Var v2, HjTypeSystem ts) {
        Constraint_c c = new Constraint_c();
        c.bindings.add(new C_Var[] {v1, v2});
        return c;
    }
}

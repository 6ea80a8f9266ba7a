/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

import java.util.List;

/** A method or constructor. */
public interface ProcedureInstance extends TypeObject {
    Flags flags();

    /** The types of the formal parameters. */
    List formalTypes();
}

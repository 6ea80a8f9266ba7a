/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.FieldInstance;
import polyglot.types.Flags;

/** A field access. */
public interface Field extends Expr {
    Receiver target();

    Field target(Receiver target);

    String name();

    FieldInstance fieldInstance();

    Flags flags();
}

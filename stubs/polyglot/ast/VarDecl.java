/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.LocalInstance;
import polyglot.types.Type;

/** A declaration of a local or formal. */
public interface VarDecl extends Node {
    Type declType();

    LocalInstance localInstance();
}

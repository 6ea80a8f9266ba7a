/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.ParsedClassType;

/** A class declaration. */
public interface ClassDecl extends Node {
    ParsedClassType type();
}

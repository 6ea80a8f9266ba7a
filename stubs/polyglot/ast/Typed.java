/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.Type;

/** A node that has a type. */
public interface Typed extends Node {
    Type type();
}

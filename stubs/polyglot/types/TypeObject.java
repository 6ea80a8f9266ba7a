/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

import polyglot.util.Position;

/** An object of the type system. */
public interface TypeObject {
    TypeSystem typeSystem();

    Position position();
}

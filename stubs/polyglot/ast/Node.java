/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.util.Position;

/** A node of the AST. */
public interface Node {
    Position position();
}

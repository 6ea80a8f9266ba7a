/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** An identifier. */
public interface Id extends Node {
    String id();
}

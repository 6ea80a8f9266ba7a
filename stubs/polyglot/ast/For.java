/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** A for loop. */
public interface For extends Loop {
    For body(Stmt body);
}

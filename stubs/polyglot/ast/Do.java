/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** A do-while loop. */
public interface Do extends Loop {
    Do body(Stmt body);
}

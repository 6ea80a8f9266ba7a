/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** The target of a field access or call: an expression or a type. */
public interface Receiver extends Typed {
}

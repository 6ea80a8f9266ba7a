/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

/** A type. */
public interface Type extends TypeObject {
}

/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

/** A field. */
public interface FieldInstance extends VarInstance {
    ReferenceType container();
}

/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

/** A class type. */
public interface ClassType extends ReferenceType {
    String fullName();

    boolean isAnonymous();

    /** The declared class of this type. */
    ClassType declaration();
}

/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

/** A variable: local, field or formal. */
public interface VarInstance extends TypeObject {
    String name();

    Type type();

    Flags flags();
}

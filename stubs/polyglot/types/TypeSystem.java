/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

import polyglot.frontend.Source;
import polyglot.util.Position;

/** The types of a language. */
public interface TypeSystem {
    PrimitiveType Int();

    LocalInstance localInstance(Position pos, Flags flags, Type type, String name);

    FieldInstance fieldInstance(Position pos, ReferenceType container, Flags flags, Type type, String name);

    ParsedClassType createClassType(LazyClassInitializer init, Source fromSource);
}

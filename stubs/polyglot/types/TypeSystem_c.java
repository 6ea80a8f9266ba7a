/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

import polyglot.frontend.Source;
import polyglot.util.Position;

/** The Java type system. The stand-in makes types; it holds no variables. */
public class TypeSystem_c implements TypeSystem {
    private PrimitiveType intType;

    protected PrimitiveType createPrimitive(PrimitiveType.Kind kind) {
        return new PrimitiveType_c(this, kind);
    }

    public PrimitiveType Int() {
        if (intType == null)
            intType = createPrimitive(PrimitiveType.INT);
        return intType;
    }

    public ParsedClassType createClassType(LazyClassInitializer init, Source fromSource) {
        return new ParsedClassType_c(this, init, fromSource);
    }

    /**
     * Polyglot returns a new local instance here; this stub always throws.
     */
    public LocalInstance localInstance(Position pos, Flags flags, Type type, String name) {
        throw new UnsupportedOperationException("local " + name + ": the stand-in type system holds no variables");
    }

    public FieldInstance fieldInstance(Position pos, ReferenceType container, Flags flags, Type type, String name) {
        throw new UnsupportedOperationException("field " + name + ": the stand-in type system holds no variables");
    }
}

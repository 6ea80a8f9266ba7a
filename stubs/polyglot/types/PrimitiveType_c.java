/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

import polyglot.util.Position;

/** A primitive type. */
public class PrimitiveType_c implements PrimitiveType {
    protected final TypeSystem ts;
    protected final Kind kind;

    public PrimitiveType_c(TypeSystem ts, Kind kind) {
        this.ts = ts;
        this.kind = kind;
    }

    public TypeSystem typeSystem() {
        return ts;
    }

    public Position position() {
        return null;
    }

    public Kind kind() {
        return kind;
    }

    public boolean isByte() {
        return kind == BYTE;
    }

    public boolean isShort() {
        return kind == SHORT;
    }

    public boolean isChar() {
        return kind == CHAR;
    }

    public boolean isInt() {
        return kind == INT;
    }

    public boolean isLong() {
        return kind == LONG;
    }

    public boolean isFloat() {
        return kind == FLOAT;
    }

    public boolean isDouble() {
        return kind == DOUBLE;
    }

    public boolean numericConversionValidImpl(Object value) {
        if (!(value instanceof Number || value instanceof Character))
            return false;
        long v = value instanceof Character ? (Character) value : ((Number) value).longValue();
        if (isByte())
            return v == (byte) v;
        if (isShort())
            return v == (short) v;
        if (isChar())
            return v == (char) v;
        if (isInt())
            return v == (int) v;
        return isLong() || isFloat() || isDouble();
    }

    public String toString() {
        return kind.toString();
    }
}

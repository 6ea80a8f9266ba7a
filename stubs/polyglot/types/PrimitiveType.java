/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

/** A primitive type. */
public interface PrimitiveType extends Type {
    /** The kind of a primitive type. */
    public static class Kind {
        private final String name;

        public Kind(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    Kind VOID = new Kind("void");
    Kind BOOLEAN = new Kind("boolean");
    Kind BYTE = new Kind("byte");
    Kind SHORT = new Kind("short");
    Kind CHAR = new Kind("char");
    Kind INT = new Kind("int");
    Kind LONG = new Kind("long");
    Kind FLOAT = new Kind("float");
    Kind DOUBLE = new Kind("double");

    Kind kind();

    boolean isByte();

    boolean isShort();

    boolean isChar();

    boolean isInt();

    boolean isLong();

    boolean isFloat();

    boolean isDouble();

    /** Whether the constant value can be converted to this type without loss. */
    boolean numericConversionValidImpl(Object value);
}

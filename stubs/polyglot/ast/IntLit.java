/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** An integer literal. */
public interface IntLit extends Expr {
    /** The kind of an integer literal. */
    public static class Kind {
        private final String name;

        public Kind(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    Kind INT = new Kind("int");
    Kind LONG = new Kind("long");
}

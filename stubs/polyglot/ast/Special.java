/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** this, super, or an extension's special variable. */
public interface Special extends Expr {
    /** The kind of a special variable. */
    public static class Kind {
        private final String name;

        public Kind(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}

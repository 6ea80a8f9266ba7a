/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** A binary expression. */
public interface Binary extends Expr {
    /** A binary operator. */
    public static class Operator {
        /**
         * Unlike Polyglot's operators, these carry no precedence.
         */
        private final String name;

        public Operator(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    Operator GT = new Operator(">");
    Operator LT = new Operator("<");
    Operator EQ = new Operator("==");
    Operator LE = new Operator("<=");
    Operator GE = new Operator(">=");
    Operator NE = new Operator("!=");
    Operator ADD = new Operator("+");
    Operator SUB = new Operator("-");

    Expr left();

    Expr right();
}

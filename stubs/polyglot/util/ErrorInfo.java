/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.util;

/** Kinds of compiler errors. */
public class ErrorInfo {
    public static final int INTERNAL_ERROR = 1;
}

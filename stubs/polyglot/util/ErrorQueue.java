/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.util;

/** Collects the compiler's errors and prints each one. */
public class ErrorQueue {
    private int errorCount;

    public void enqueue(int type, String message) {
        errorCount++;
        System.err.println(message);
    }

    public int errorCount() {
        return errorCount;
    }
}

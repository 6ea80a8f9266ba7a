/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.util;

/** A place in a source file. */
public class Position {
    private final String file;
    private final int line;

    public Position(String file, int line) {
        this.file = file;
        this.line = line;
    }

    public String toString() {
        return file + ":" + line;
    }
}

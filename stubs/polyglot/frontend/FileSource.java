/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import java.io.File;

/** A source file. */
public class FileSource extends Source {
    private final File file;

    public FileSource(File file) {
        super(file.getPath());
        this.file = file;
    }

    public boolean equals(Object o) {
        return o instanceof FileSource && ((FileSource) o).file.equals(file);
    }

    public int hashCode() {
        return file.hashCode();
    }
}

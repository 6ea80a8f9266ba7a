/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import java.util.Collection;

import polyglot.util.ErrorInfo;
import polyglot.util.ErrorQueue;

/**
 * Compiles source files with an extension. The stand-in has no parser: each file is reported to
 * the error queue, and the compilation fails.
 */
public class Compiler {
    private final ExtensionInfo extInfo;
    private final ErrorQueue errorQueue = new ErrorQueue();

    public Compiler(ExtensionInfo extInfo) {
        this.extInfo = extInfo;
    }

    public ExtensionInfo sourceExtension() {
        return extInfo;
    }

    /** Returns true when every file compiled without errors. */
    public boolean compileFiles(Collection<String> filenames) {
        // True here only for no files, whereas Polyglot parses and compiles each file.
        for (String filename : filenames)
            errorQueue.enqueue(ErrorInfo.INTERNAL_ERROR, filename + ": cannot be parsed: no HJ front end is present"
                    + " (Polyglot and polyglot.ext.hj are stand-ins in this build)");
        return errorQueue.errorCount() == 0;
    }
}

/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import java.io.File;

/** Finds the source file of a class on the source path. */
public class SourceLoader {
    private final ExtensionInfo extInfo;

    public SourceLoader(ExtensionInfo extInfo) {
        this.extInfo = extInfo;
    }

    /** The source of the named class, or null when no source path entry holds it. */
    public FileSource classSource(String className) {
        String[] exts = extInfo.getOptions().source_ext;
        if (exts == null)
            exts = new String[] {extInfo.defaultFileExtension()};
        for (Object dir : extInfo.getOptions().source_path)
            for (String ext : exts) {
                File f = new File((File) dir, className.replace('.', File.separatorChar) + "." + ext);
                if (f.isFile())
                    return new FileSource(f);
            }
        return null;
    }
}

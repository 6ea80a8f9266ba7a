/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.main;

import java.util.LinkedList;
import java.util.List;

/** Compiler options. */
public class Options {
    public static Options global;

    public boolean assertions;
    public List source_path = new LinkedList();
    public String classpath;
    public String[] source_ext;
    public boolean serialize_type_info = true;
}

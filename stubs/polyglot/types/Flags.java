/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

import java.util.Set;
import java.util.TreeSet;

/** Modifiers of a declaration. */
public class Flags {
    public static final Flags NONE = new Flags(new TreeSet<String>());
    public static final Flags STATIC = NONE.set("static");
    public static final Flags FINAL = NONE.set("final");

    private final Set<String> flags;

    private Flags(Set<String> flags) {
        this.flags = flags;
    }

    public Flags set(String flag) {
        Set<String> s = new TreeSet<String>(flags);
        s.add(flag);
        return new Flags(s);
    }

    public boolean isStatic() {
        return flags.contains("static");
    }

    public String toString() {
        return String.join(" ", flags);
    }
}

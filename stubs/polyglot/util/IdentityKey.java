/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.util;

/** Wraps an object so that maps compare it by identity. */
public class IdentityKey {
    private final Object object;

    public IdentityKey(Object object) {
        this.object = object;
    }

    public boolean equals(Object o) {
        return o instanceof IdentityKey && ((IdentityKey) o).object == object;
    }

    public int hashCode() {
        return System.identityHashCode(object);
    }
}

/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

/** Fills in the parts of a class type when they are first needed. */
public interface LazyClassInitializer {
    void initSuperclass();
}

/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.types;

import polyglot.frontend.Source;
import polyglot.util.Position;

/** A class type built from source. */
public class ParsedClassType_c implements ParsedClassType {
    protected final TypeSystem ts;
    protected final LazyClassInitializer init;
    protected final Source fromSource;
    protected Type superType;

    public ParsedClassType_c(TypeSystem ts, LazyClassInitializer init, Source fromSource) {
        this.ts = ts;
        this.init = init;
        this.fromSource = fromSource;
    }

    public TypeSystem typeSystem() {
        return ts;
    }

    public Position position() {
        return null;
    }

    /**
     * Always throws here; Polyglot returns the class's name instead.
     */
    public String fullName() {
        throw new UnsupportedOperationException("the stand-in front end reads no class declarations");
    }

    public boolean isAnonymous() {
        return false;
    }

    public ClassType declaration() {
        return this;
    }
}

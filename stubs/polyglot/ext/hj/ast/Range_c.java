/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Expr;
import polyglot.types.Type;
import polyglot.util.Position;

/** lo:hi:stride. */
public class Range_c implements Range {
    private final Position pos;
    private final Expr lo, hi, stride;
    private Type type;

    public Range_c(Position pos, Expr lo, Expr hi, Expr stride) {
        this.pos = pos;
        this.lo = lo;
        this.hi = hi;
        this.stride = stride;
    }

    public Position position() {
        return pos;
    }

    public Type type() {
        return type;
    }

    public Expr type(Type type) {
        Range_c r = new Range_c(pos, lo, hi, stride);
        r.type = type;
        return r;
    }

    public String toString() {
        return lo + ":" + hi + ":" + stride;
    }
}

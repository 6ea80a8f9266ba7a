/*
 * Walks the AST and, on leaving each node, wraps an assignment's right side, a local initialiser
 * or a call argument in an explicit cast when both it and its target are primitive types of
 * different kinds. Any other node, or one that needs no cast, is returned with its children as
 * they are.
 */
package soot.HjToJimple.jj.visit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import polyglot.ast.Assign;
import polyglot.ast.Call;
import polyglot.ast.Expr;
import polyglot.ast.LocalDecl;
import polyglot.ast.Node;
import polyglot.ast.NodeFactory;
import polyglot.frontend.Job;
import polyglot.types.PrimitiveType;
import polyglot.types.Type;
import polyglot.types.TypeSystem;
import polyglot.util.Position;
import polyglot.visit.NodeVisitor;

/**
 * Makes the implicit conversions between primitive types explicit casts, in assignments, local
 * initialisers and call arguments, so the body builder emits each conversion.
 */
public class HjToJimpleCaster extends NodeVisitor {
    protected final Job job;
    protected final TypeSystem ts;
    protected final NodeFactory nf;

    public HjToJimpleCaster(Job job, TypeSystem ts, NodeFactory nf) {
        this.job = job;
        this.ts = ts;
        this.nf = nf;
    }

    @Override
    public Node leave(Node old, Node n, NodeVisitor v) {
        if (n instanceof Assign) {
            Assign a = (Assign) n;
            // The target is the left side's type, so an int assigned to a long variable gets a
            // cast to long.
            return a.right(cast(a.right(), a.left().type()));
        }
        if (n instanceof LocalDecl && ((LocalDecl) n).init() != null) {
            LocalDecl d = (LocalDecl) n;
            return d.init(cast(d.init(), d.declType()));
        }
        if (n instanceof Call) {
            Call c = (Call) n;
            List<Object> args = new ArrayList<Object>();
            Iterator formals = c.methodInstance().formalTypes().iterator();
            for (Object arg : c.arguments())
                args.add(formals.hasNext() ? cast((Expr) arg, (Type) formals.next()) : arg);
            return c.arguments(args);
        }
        return n;
    }

    /** e converted to the primitive type to, or e when no conversion is needed. */
    private Expr cast(Expr e, Type to) {
        // A reference type on either side, or two equal kinds, needs no cast. For example, an int
        // passed to a double formal becomes (double) e, and the cast node is typed double so later
        // passes see the converted type.
        if (!(e.type() instanceof PrimitiveType) || !(to instanceof PrimitiveType)
                || ((PrimitiveType) e.type()).kind() == ((PrimitiveType) to).kind())
            return e;
        Position pos = e.position();
        return nf.Cast(pos, nf.CanonicalTypeNode(pos, to), e).type(to);
    }
}

/*
 * Rewrites the HJ syntax tree as each node is left after its children. Non-block bodies of for,
 * while, do, if and HjLoop statements are wrapped in blocks. Region and distribution constructors
 * are pulled out of loop domains, and out of the right side of local declarations and assignments,
 * into fresh final locals placed just before the statement. A point or rectangular-region
 * constructor call whose single argument is an initialized array gets that array's elements as its
 * arguments, and a get call on a point becomes a one-dimensional array access typed int.
 * factorOutDistRegionConstr is the shared factoring step: it appends declarations, in the order
 * they must run, to a list the caller supplies, and returns the expression to use in their place.
 */
package polyglot.objinl.hj.visit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import polyglot.ast.ArrayInit;
import polyglot.ast.Assign;
import polyglot.ast.Block;
import polyglot.ast.Call;
import polyglot.ast.CanonicalTypeNode;
import polyglot.ast.Do;
import polyglot.ast.Eval;
import polyglot.ast.Expr;
import polyglot.ast.Field;
import polyglot.ast.For;
import polyglot.ast.Id;
import polyglot.ast.If;
import polyglot.ast.Local;
import polyglot.ast.LocalDecl;
import polyglot.ast.NewArray;
import polyglot.ast.Node;
import polyglot.ast.Receiver;
import polyglot.ast.Stmt;
import polyglot.ast.While;
import polyglot.ext.hj.ExtensionInfo;
import polyglot.ext.hj.ast.ArrayConstructor;
import polyglot.ext.hj.ast.ConstantDistMaker;
import polyglot.ext.hj.ast.HjArrayAccess1;
import polyglot.ext.hj.ast.HjCall_c;
import polyglot.ext.hj.ast.HjLoop;
import polyglot.ext.hj.ast.HjNodeFactory;
import polyglot.ext.hj.ast.RectRegionMaker;
import polyglot.ext.hj.types.HjTypeSystem;
import polyglot.frontend.Job;
import polyglot.frontend.goals.Goal;
import polyglot.types.Flags;
import polyglot.types.LocalInstance;
import polyglot.types.Type;
import polyglot.util.Position;
import polyglot.visit.NodeVisitor;

/**
 * Visitor which canonicalizes Hj constructs. Converts regions and distributions
 * into locals, only if they have an initializer.
 */
public class HjCanonicalizer extends NodeVisitor {

    /**
     * Static guard read and set only by runAllJobs, so once any instance has run it, later calls
     * from every instance schedule nothing.
     */
    public static boolean hjCanonicalizedAllJobs = false;

    Job job;

    HjNodeFactory nf;

    HjTypeSystem ts;

    ExtensionInfo.HjScheduler sched;

    /**
     * Raw collection iterated by runAllJobs; each element is cast to Job.
     */
    Collection jobs;

    public HjCanonicalizer(Job job, HjNodeFactory nf, HjTypeSystem ts, ExtensionInfo.HjScheduler sched, Collection jobs) {
        this.job = job;
        this.nf = nf;
        this.ts = ts;
        this.sched = sched;
        this.jobs = jobs;
    }

    @Override
    public Node leave(Node old, Node n, NodeVisitor v) {
        if (n instanceof Block) {
            return factorBlockStmts((Block) n);
        }
        if (n instanceof For) {
            For f = (For) n;
            Stmt body = f.body();
            if (!(body instanceof Block)) {
                Block block = nf.Block(body.position(), body);
                f = f.body(block);
            }
            return f;
        }

        if (n instanceof HjLoop) {
            HjLoop xLoop = (HjLoop) n;

            // Holds the declarations factored out of the loop domain; when it is non-empty the
            // loop is appended after them in a new block, so the locals are declared before the
            // loop and scoped to that block.
            LinkedList<Stmt> factorOutStmts = new LinkedList<Stmt>();
            Expr domain = (Expr) factorOutDistRegionConstr(xLoop.domain(),
                    factorOutStmts);
            xLoop = xLoop.domain(domain);

            Stmt body = xLoop.body();
            if (!(body instanceof Block)) {
                Block block = nf.Block(body.position(), body);
                xLoop = xLoop.body(block);
            }

            // Example: a domain of dist(region(...)) yields syncCan_1 = region(...), then
            // syncCan_2 = dist(syncCan_1), then the loop over syncCan_2, because the dist's region
            // argument is factored before the dist itself.
            if (!factorOutStmts.isEmpty()) {
                factorOutStmts.add(xLoop);
                return nf.Block(n.position(), factorOutStmts);
            } else {
                return xLoop;
            }
        }

        if (n instanceof While) {
            While w = (While) n;
            Stmt body = w.body();
            if (!(body instanceof Block)) {
                Block block = nf.Block(body.position(), body);
                w = w.body(block);
            }
            return w;
        }

        if (n instanceof Do) {
            Do d = (Do) n;
            Stmt body = d.body();
            if (!(body instanceof Block)) {
                Block block = nf.Block(body.position(), body);
                d = d.body(block);
            }
            return d;
        }

        if (n instanceof If) {
            If i = (If) n;
            Stmt conseq = i.consequent();
            Stmt alt = i.alternative();
            if (!(conseq instanceof Block)) {
                Block block = nf.Block(conseq.position(), conseq);
                i = i.consequent(block);
            }
            // An if without else has a null alternative, so wrapping is skipped in that case.
            if (alt != null && !(alt instanceof Block)) {
                Block block = nf.Block(alt.position(), alt);
                i = i.alternative(block);
            }
            return i;
        }

        if (n instanceof HjCall_c
                && (HjPointRankTypeAnalyzer.hjPointConstr((HjCall_c) n, ts) || HjPointRankTypeAnalyzer
                        .hjRectRegionConstr((HjCall_c) n, ts))) {
            n = canonicalPointOrRegionConstr((Call) n);
            return n;
        }

        if (n instanceof HjCall_c && ts.isPoint(((HjCall_c) n).target().type())) {
            HjCall_c xc = (HjCall_c) n;
            // Only get is rewritten, with its first argument as the index; any other method called
            // on a point is returned unchanged.
            if (xc.name().equals("get")) {
                HjArrayAccess1 xaa1 = nf.HjArrayAccess1(xc.position(), (Expr) xc.target(),
                        (Expr) xc.arguments().get(0));
                // The new node has not been type checked, so its type is set here by hand.
                xaa1 = (HjArrayAccess1) xaa1.type(ts.Int()); // To ensure array access node type is Int
                return xaa1;
            }
            return n;
        }

        return n;
    }

    /**
     * Factors out receiver dist and region expressions in a block <br>
     * e.g. the following <br> 
     * \{...\\ d=makeDist(makeRegion(new int[] \{...\}))\\....\\ h.w=makeDist(makeRegion(new int[]
     * \{...\}))\\... \\\} <br> becomes <br> \{ ...\\ syncCan_1=makeRegion(new int[] \{...\}))\\
     * d=makeDist(syncCan_1) \\ ...\\ syncCan_2=makeRegion(new int[] \{...\}))\\
     * h.w=makeDist(syncCan_2)\\ ...\\ \}
     */
    private Block factorBlockStmts(Block block) {
        // Polyglot calls leave after a node's children, so nested blocks have already been
        // factored by the time their enclosing block is rebuilt here.
        LinkedList<Stmt> newBlockStmts = new LinkedList<Stmt>();
        Iterator<Stmt> blockStmtIt = block.statements().iterator();
        // Shared across all statements; each helper either leaves it empty or empties it after
        // moving its contents, so it is empty at the start of every iteration.
        LinkedList<Stmt> factorOutStmts = new LinkedList<Stmt>();
        while (blockStmtIt.hasNext()) {
            Stmt currStmt = blockStmtIt.next();
            if (currStmt instanceof LocalDecl) {
                LocalDecl ld = (LocalDecl) currStmt;
                if (factoredLocalDecl(ld, newBlockStmts, factorOutStmts)) {
                    continue;
                } else {
                    newBlockStmts.add(ld);
                    continue;
                }
            }
            if (currStmt instanceof Eval) {
                Eval eval = (Eval) currStmt;
                if (factoredAssign(eval, newBlockStmts, factorOutStmts)) {
                    continue;
                } else {
                    newBlockStmts.add(eval);
                    continue;
                }
            }
            // Statements other than local declarations and expression statements are copied
            // unchanged.
            newBlockStmts.add(currStmt);
        }
        block = block.statements(newBlockStmts);
        return block;
    }

    private boolean factoredLocalDecl(LocalDecl ld, LinkedList<Stmt> newBlockStmts,
            LinkedList<Stmt> factorOutStmts) {
        Expr init = ld.init();
        if (init instanceof ConstantDistMaker) {
            ConstantDistMaker cdm = (ConstantDistMaker) init;
            LinkedList<Expr> newArgs = new LinkedList<Expr>();
            newArgs.addAll(cdm.arguments());
            // Index 0 of the ConstantDistMaker arguments is treated as the region, so get(0)
            // requires at least one argument.
            int regPos = 0;
            Expr regExpr = newArgs.get(regPos);
            newArgs.set(regPos, (Expr) factorOutDistRegionConstr(regExpr, factorOutStmts));
            // A non-empty list means something was factored out, so its declarations go ahead of
            // the rewritten declaration. Otherwise false is returned and the caller keeps the
            // original. The dist constructor stays as the initializer; only its region argument is
            // replaced.
            if (!factorOutStmts.isEmpty()) {
                newBlockStmts.addAll(factorOutStmts);
                cdm = (ConstantDistMaker) cdm.arguments(newArgs);
                ld = ld.init(cdm);
                newBlockStmts.add(ld);
                factorOutStmts.clear();
                return true;
            }
        } else if (init instanceof ArrayConstructor) {
            ArrayConstructor ac = (ArrayConstructor) init;
            Expr distExpr = ac.distribution();
            // The distribution expression is passed whole, so a ConstantDistMaker there becomes a
            // local of its own.
            ac = ac.distribution((Expr) factorOutDistRegionConstr(distExpr, factorOutStmts));
            if (!factorOutStmts.isEmpty()) {
                newBlockStmts.addAll(factorOutStmts);
                ld = ld.init(ac);
                newBlockStmts.add(ld);
                factorOutStmts.clear();
                return true;
            }

        }
        return false;
    }

    private boolean factoredAssign(Eval eval, LinkedList<Stmt> newBlockStmts,
            LinkedList<Stmt> factorOutStmts) {
        // Any Assign qualifies, so compound assignments are handled the same way as plain ones.
        if (!(eval.expr() instanceof Assign))
            return false;
        Assign assign = (Assign) eval.expr();
        Expr right = assign.right();

        if (right instanceof ConstantDistMaker) {
            ConstantDistMaker cdm = (ConstantDistMaker) right;
            LinkedList<Expr> newArgs = new LinkedList<Expr>();
            newArgs.addAll(cdm.arguments());
            int regPos = 0;
            Expr regExpr = newArgs.get(regPos);
            newArgs.set(regPos, (Expr) factorOutDistRegionConstr(regExpr, factorOutStmts));
            if (!factorOutStmts.isEmpty()) {
                newBlockStmts.addAll(factorOutStmts);
                cdm = (ConstantDistMaker) cdm.arguments(newArgs);
                assign = assign.right(cdm);
                eval = eval.expr(assign);
                newBlockStmts.add(eval);
                factorOutStmts.clear();
                return true;
            }
        } else if (right instanceof ArrayConstructor) {
            ArrayConstructor ac = (ArrayConstructor) right;
            Expr distExpr = ac.distribution();
            ac = ac.distribution((Expr) factorOutDistRegionConstr(distExpr, factorOutStmts));
            if (!factorOutStmts.isEmpty()) {
                newBlockStmts.addAll(factorOutStmts);
                assign = assign.right(ac);
                eval = eval.expr(assign);
                newBlockStmts.add(eval);
                factorOutStmts.clear();
                return true;
            }
        }
        return false;
    }

    /**
     * Factor out RectRegionMakers in arrayConstrs by introducing declaration
     * stmts where the first argument of RectRegionMakers is initialized in an
     * AST
     */
    private Local factorRegionMaker(RectRegionMaker rm, List<Stmt> factorList) {
        Position pos = rm.position();
        // The region constructor itself becomes the initializer of a new final local. The returned
        // Local carries that declaration's LocalInstance and type.
        LocalDecl ld = createLocalDeclForFactoring(pos, rm.type(), rm);
        Local local = createLocalRefForFactoring(pos, ld.localInstance(), ld.declType());
        factorList.add(ld);
        return local;
    }

    /**
     * Factor out ConstantDistMakers in arrayConstrs by introducing declaration
     * stmts where the first argument of RectRegionMakers is initialized in an
     * AST
     */
    private Local factorDistMaker(ConstantDistMaker cdm, LinkedList<Stmt> factorList) {

        Position pos = cdm.position();
        // The region argument is factored first, so its declaration enters factorList before the
        // dist's own declaration and is defined before use.
        Receiver regArg = (Expr) cdm.arguments().get(0);
        regArg = factorOutDistRegionConstr(regArg, factorList);

        // The argument list is rebuilt with the returned receiver at index 0; the other arguments
        // keep their order.
        if (regArg != null) {
            LinkedList<Receiver> args = new LinkedList<Receiver>();
            args.addAll(cdm.arguments());
            args.set(0, regArg);

            cdm = (ConstantDistMaker) cdm.arguments(args);
        }

        LocalDecl ld = createLocalDeclForFactoring(pos, cdm.type(), cdm);
        Local local = createLocalRefForFactoring(pos, ld.localInstance(), ld.declType());
        factorList.add(ld);
        return local;
    }

    /**
     * Optimizes point or region constructor calls by eliminating unnecessary
     * point / region constructor calls. <br> For instance, <br>
     * point.factory.point(new int[] { j }) <br> is converted to <br>
     * point.factory.point(j)
     */
    private Call canonicalPointOrRegionConstr(Call c) {
        // Example: point(new int[] { i, j }) becomes point(i, j). The call is returned unchanged
        // unless it has exactly one argument, that argument is an array creation, and the array
        // has an initializer; new int[3] stays as it is.
        List<Expr> args = c.arguments();
        Expr firstArg = null;
        if (args.isEmpty()) {
        } else {
            firstArg = args.get(0);
        }

        if (args.size() != 1) {
            return c;
        }

        if (!(firstArg instanceof NewArray)) {
            return c;
        }

        NewArray na = (NewArray) firstArg;
        ArrayInit ai = na.init();

        if (ai == null) {
            return c;
        }

        List<Expr> newArgs = ai.elements();

        c = (Call) c.arguments(newArgs);

        return c;
    }

    /**
     * Finds region and distribution constructors in receivers and factors them
     * out.
     */
    private Receiver factorOutDistRegionConstr(Receiver expr, LinkedList<Stmt> factList) {
        // Region and dist constructors are replaced by locals. Field and call targets are searched
        // recursively, but call arguments are not, so r.m(region(...)) keeps its argument in
        // place.
        if (expr instanceof RectRegionMaker) {
            RectRegionMaker rm = (RectRegionMaker) expr;
            return factorRegionMaker(rm, factList);
        }
        if (expr instanceof ConstantDistMaker) {
            ConstantDistMaker cdm = (ConstantDistMaker) expr;
            return factorDistMaker(cdm, factList);
        }

        if (expr instanceof Field) {
            Field f = (Field) expr;
            Receiver target = factorOutDistRegionConstr(f.target(), factList);
            f = f.target(target);
            return f;
        }
        if (expr instanceof Call) {
            Call c = (Call) expr;
            Receiver target = factorOutDistRegionConstr(c.target(), factList);
            c = c.target(target);
            return c;
        }

        // Anything else is returned as is, including a null target reached through the recursion.
        return expr;
    }

    private void runAllJobs() {
        // The flag is set before the loop, so a nested call made while attemptGoal runs returns
        // without scheduling again.
        if (!hjCanonicalizedAllJobs) {
            hjCanonicalizedAllJobs = true;
            Iterator jobsIt = jobs.iterator();
            while (jobsIt.hasNext()) {
                Job j = (Job) jobsIt.next();
                // Every job except this visitor's own is given its HjCanonicalized goal, which the
                // scheduler is then asked to attempt.
                if (!j.equals(job)) {
                    Goal goal = sched.HjCanonicalized(j);
                    sched.attemptGoal(goal);
                }
            }
        }
    }

    /**
     * Static counter shared by all instances; the post-increment makes the first generated name
     * syncCan_1.
     */
    public static int cntr = 1;

    private String createUniqueName() {
        return "syncCan_" + cntr++;
    }

    // CONSIDER how flags and type should be declared.
    private LocalDecl createLocalDeclForFactoring(Position pos, Type type, Expr init) {
        // The local is declared FINAL both on the node and on its LocalInstance, and its type node
        // is built from the type of the factored expression.
        String name = createUniqueName();
        Id id = nf.Id(pos, name);
        CanonicalTypeNode tn = nf.CanonicalTypeNode(pos, type);
        LocalInstance li = ts.localInstance(pos, Flags.FINAL, tn.type(), name);
        LocalDecl ld = nf.LocalDecl(pos, Flags.FINAL, tn, id, init);
        ld = ld.localInstance(li);
        return ld;
    }

    private Local createLocalRefForFactoring(Position pos, LocalInstance li, Type type) {
        // The reference is built by the declaration's name and given the same LocalInstance and an
        // explicit type, so it matches the declaration it refers to.
        Id id = nf.Id(pos, li.name());
        Local local = nf.Local(pos, id);
        local = local.localInstance(li);
        local = (Local) local.type(type);
        return local;
    }
}

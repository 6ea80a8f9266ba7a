/*
 * Builds small programs directly in the HJ region IR with Soot's Jimple API, compiles them with
 * Main.runPasses into class files in a per-test temporary folder, and loads and runs them through
 * a fresh class loader. Each test starts from Soot state rebuilt in soot(), creates one
 * application class with newClass and newMethod, marks each region with a statement holding its
 * region expression and a closing statement from exit, and must call compile before running
 * anything. Most programs run through call inside the work-sharing runtime and report an Outcome.
 * The two Fibonacci tests switch to a work-stealing mode and invoke the compiled main directly,
 * capturing what it prints.
 */
package soot.hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hj.runtime.wsh.Activity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import soot.ArrayType;
import soot.BooleanType;
import soot.G;
import soot.HjToJimple.jimple.HjArrayOr;
import soot.HjToJimple.jimple.HjAsyncRegionExpr;
import soot.HjToJimple.jimple.HjAsyncRegionStmt;
import soot.HjToJimple.jimple.HjAtomicRegionExpr;
import soot.HjToJimple.jimple.HjAtomicRegionStmt;
import soot.HjToJimple.jimple.HjDistOr;
import soot.HjToJimple.jimple.HjFinishRegionExpr;
import soot.HjToJimple.jimple.HjFinishRegionStmt;
import soot.HjToJimple.jimple.HjFutureReturnStmt;
import soot.HjToJimple.jimple.HjIsolatedRegionExpr;
import soot.HjToJimple.jimple.HjRegionExit;
import soot.HjToJimple.jimple.HjRegionStmt;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.TargetedHjRuntime;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.PackManager;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.Unit;
import soot.VoidType;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;
import soot.jimple.toolkits.callgraph.CHATransformer;
import soot.options.Options;

/**
 * Programs in the region IR, built here as the HJ front end would, through the compiler's passes
 * (Main.runPasses), written as class files and run on the work-sharing runtime.
 */
public class RegionProgramTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Jimple j = Jimple.v();

    @Before
    public void soot() {
        // Soot keeps its options and Scene in global singletons, so each test starts from a reset
        // and sees no classes left by the previous one.
        G.reset();
        Options.v().set_prepend_classpath(true);
        // The code source of Main, a directory or jar, is Soot's classpath and is prepended to the
        // default one; allowing phantom references covers classes found in neither.
        Options.v().set_soot_classpath(
                new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath());
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_whole_program(true);
        Options.v().set_no_bodies_for_excluded(true);
        Options.v().set_output_dir(dir.getRoot().getPath());
        // Work sharing is every test's starting mode; fibOnWorkStealing changes it later, before
        // compile.
        TargetedHjRuntime.setMode(TargetedHjRuntime.Mode.WORK_SHARING);
        Main.setUp();
        // Loaded at signature level so the tests can make method refs to IllegalStateException's
        // constructor, PrintStream.println and IntArrayView while building bodies.
        Scene.v().addBasicClass("java.lang.IllegalStateException", SootClass.SIGNATURES);
        Scene.v().addBasicClass("java.io.PrintStream", SootClass.SIGNATURES);
        Scene.v().addBasicClass("hj.array.view.IntArrayView", SootClass.SIGNATURES);
        Scene.v().loadNecessaryClasses();
    }

    private SootClass newClass(String name) {
        // Made an application class so the passes process it and writeOutput writes its class
        // file.
        SootClass c = new SootClass(name, Modifier.PUBLIC);
        c.setSuperclass(Scene.v().getSootClass("java.lang.Object"));
        Scene.v().addClass(c);
        c.setApplicationClass();
        return c;
    }

    /** A public static method whose parameters are bound to the locals p0, p1, ... */
    private JimpleBody newMethod(SootClass c, String name, List<Type> params, Type ret) {
        SootMethod m = new SootMethod(name, params, ret, Modifier.PUBLIC | Modifier.STATIC);
        c.addMethod(m);
        JimpleBody b = j.newBody(m);
        m.setActiveBody(b);
        // Parameter i gets an identity statement into local pi; getParameterLocal finds parameters
        // through these, so they come before any other unit added to the body.
        for (int i = 0; i < params.size(); i++)
            b.getUnits().add(j.newIdentityStmt(local(b, "p" + i, params.get(i)), j.newParameterRef(params.get(i), i)));
        return b;
    }

    private Local local(JimpleBody b, String name, Type t) {
        Local l = j.newLocal(name, t);
        b.getLocals().add(l);
        return l;
    }

    /** The exit of a region, connected to its entry. */
    private HjRegionStmt exit(HjRegionStmt entry) {
        // Only a region expression that is a RegionEntry can be closed, any other throws
        // ClassCastException; the entry expression and the new exit expression refer to each
        // other, and setConnect pairs the two statements.
        RegionEntry e = (RegionEntry) entry.getRegionExpr();
        HjRegionExit x = new HjRegionExit(e);
        e.setExit(x);
        HjRegionStmt exit = new HjRegionStmt(x);
        HjRegionStmt.setConnect(entry, exit);
        return exit;
    }

    private void add(JimpleBody b, Unit... units) {
        b.getUnits().addAll(Arrays.asList(units));
    }

    /** Compiles the application classes through the passes and loads them. */
    private ClassLoader compile() throws Exception {
        if (TargetedHjRuntime.isRuntimeWorkStealing()) {
            // Whole-program mode: the work-stealing transformation reads the call graph.
            List<SootMethod> entries = new ArrayList<SootMethod>();
            // Every method of every application class becomes an entry point, so CHA builds edges
            // out of all of them.
            for (SootClass k : Scene.v().getApplicationClasses())
                entries.addAll(k.getMethods());
            Scene.v().setEntryPoints(entries);
            CHATransformer.v().transform();
        }
        // The passes rewrite the region statements inside the bodies the test built; writeOutput
        // then writes class files into the temporary root.
        Main.runPasses(false);
        PackManager.v().writeOutput();
        // The parent is the test's own loader, so hj runtime classes resolve to the ones the test
        // uses, which is what lets call compare locks with hj.lang.Runtime.here().
        return new URLClassLoader(new URL[] {dir.getRoot().toURI().toURL()}, getClass().getClassLoader());
    }

    /** What a call did: its value or what it threw, and whether its thread held the lock of here() after. */
    static final class Outcome {
        /**
         * The method's boxed return value; null for void methods and when the call threw.
         */
        Object value;
        /**
         * The cause of an InvocationTargetException, or the IllegalAccessException itself; null
         * when the call returned.
         */
        Throwable thrown;
        boolean holdsHere;
    }

    /** Calls the static method as the root activity of the work-sharing runtime. */
    private static Outcome call(ClassLoader loader, String cls, String method, Object... args) throws Exception {
        // getMethods lists public methods only, and the first one with the name is taken, so
        // overloads are not told apart; get throws when no method matches.
        Method m = Arrays.stream(loader.loadClass(cls).getMethods()).filter(x -> x.getName().equals(method))
                .findFirst().get();
        Outcome out = new Outcome();
        // The reflective call runs inside the root activity; out is read only after run returns.
        hj.lang.Runtime.run(2, new Activity() {
            @Override
            public void runHjTask() {
                try {
                    out.value = m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // The program's own exception is unwrapped, so tests see for example the
                    // IllegalStateException from raise instead of the reflection wrapper.
                    out.thrown = e.getCause();
                } catch (IllegalAccessException e) {
                    out.thrown = e;
                }
                // Checked after the call returned or threw, to show whether leaving a region
                // released the lock of here().
                out.holdsHere = Thread.holdsLock(hj.lang.Runtime.here());
            }
        });
        return out;
    }

    @Test(timeout = 60000)
    public void aFutureGivesTheValueOfTheReturnItReaches() throws Exception {
        SootClass c = newClass("FutureProg");
        JimpleBody b = newMethod(c, "pick", Collections.singletonList(BooleanType.v()), IntType.v());
        Local f = local(b, "f", RefType.v("hj.lang.Future"));
        Local o = local(b, "o", RefType.v("java.lang.Object"));
        Local boxed = local(b, "boxed", RefType.v("java.lang.Integer"));
        Local r = local(b, "r", IntType.v());
        // f receives the future of the async region, and the returns inside the region are
        // HjFutureReturnStmt statements.
        HjAsyncRegionStmt entry = new HjAsyncRegionStmt(new HjAsyncRegionExpr(), f);
        Stmt two = new HjFutureReturnStmt(IntConstant.v(2));
        // Booleans are ints in Jimple: false equals 0 and branches to the return of 2, true falls
        // through to the return of 1; after the exit, get's Object is cast to Integer and unboxed,
        // so pick(true) gives 1 and pick(false) gives 2.
        add(b, entry, j.newIfStmt(j.newEqExpr(b.getParameterLocal(0), IntConstant.v(0)), two),
                new HjFutureReturnStmt(IntConstant.v(1)), two, exit(entry),
                j.newAssignStmt(o, j.newVirtualInvokeExpr(f,
                        Scene.v().getSootClass("hj.lang.Future").getMethod("java.lang.Object get()").makeRef())),
                j.newAssignStmt(boxed, j.newCastExpr(o, boxed.getType())),
                j.newAssignStmt(r, j.newVirtualInvokeExpr(boxed,
                        Scene.v().getSootClass("java.lang.Integer").getMethod("int intValue()").makeRef())),
                j.newReturnStmt(r));
        ClassLoader loader = compile();
        assertEquals(1, call(loader, "FutureProg", "pick", true).value);
        assertEquals(2, call(loader, "FutureProg", "pick", false).value);
    }

    /** throw new IllegalStateException(message) */
    private Stmt[] raise(JimpleBody b, String message) {
        // Returns the three statements for the caller to add in order: allocate, construct with
        // the message, throw.
        Local e = local(b, "e", RefType.v("java.lang.IllegalStateException"));
        return new Stmt[] {j.newAssignStmt(e, j.newNewExpr(RefType.v("java.lang.IllegalStateException"))),
                j.newInvokeStmt(j.newSpecialInvokeExpr(e, Scene.v().getSootClass("java.lang.IllegalStateException")
                        .getMethod("void <init>(java.lang.String)").makeRef(), soot.jimple.StringConstant.v(message))),
                j.newThrowStmt(e)};
    }

    @Test(timeout = 60000)
    public void regionsRestoreTheirLocksOnExceptionsAndOnlyThem() throws Exception {
        SootClass c = newClass("LockProg");
        JimpleBody atomic = newMethod(c, "atomic", Collections.emptyList(), VoidType.v());
        // The raise is placed between this entry and its exit, so the exception leaves the atomic
        // region from inside it.
        HjRegionStmt entry = new HjAtomicRegionStmt(new HjAtomicRegionExpr());
        add(atomic, entry);
        add(atomic, raise(atomic, "in atomic"));
        add(atomic, exit(entry), j.newReturnVoidStmt());

        JimpleBody isolated = newMethod(c, "isolated", Collections.singletonList(IntType.v()), VoidType.v());
        Local q = local(isolated, "q", IntType.v());
        entry = new HjRegionStmt(new HjIsolatedRegionExpr());
        // 10 / p0 runs before the isolated region's entry, so p0 = 0 throws ArithmeticException
        // outside any region, while p0 = 2 gives q = 5 and passes through the region's empty body.
        add(isolated, j.newAssignStmt(q, j.newDivExpr(IntConstant.v(10), isolated.getParameterLocal(0))), entry, j.newNopStmt(),
                exit(entry), j.newReturnVoidStmt());

        ClassLoader loader = compile();
        Outcome out = call(loader, "LockProg", "atomic");
        assertEquals("in atomic", out.thrown.getMessage());
        // After the exception left the atomic region, the calling thread no longer holds the lock
        // of here().
        assertFalse(out.holdsHere);
        // An exception raised before the region reaches the caller unchanged as
        // ArithmeticException.
        assertSame(ArithmeticException.class, call(loader, "LockProg", "isolated", 0).thrown.getClass());
        assertEquals(null, call(loader, "LockProg", "isolated", 2).thrown);
    }

    @Test(timeout = 60000)
    public void aForallRunsItsBodyPerPointWithOnlyTheLoadsThatMayMoveHoisted() throws Exception {
        SootClass c = newClass("ForallProg");
        Type cellsType = ArrayType.v(IntType.v(), 1);
        soot.SootField cells = new soot.SootField("CELLS", cellsType, Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
        soot.SootField n = new soot.SootField("N", IntType.v(), Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
        c.addField(cells);
        c.addField(n);
        SootMethod clinitMethod = new SootMethod("<clinit>", Collections.emptyList(), VoidType.v(), Modifier.STATIC);
        c.addMethod(clinitMethod);
        JimpleBody clinit = j.newBody(clinitMethod);
        clinitMethod.setActiveBody(clinit);
        Local a = local(clinit, "a", cellsType);
        // The static initialiser sets CELLS to a new int[4] and N to 5, outside the method that
        // holds the forall.
        add(clinit, j.newAssignStmt(a, j.newNewArrayExpr(IntType.v(), IntConstant.v(4))),
                j.newAssignStmt(j.newStaticFieldRef(cells.makeRef()), a),
                j.newAssignStmt(j.newStaticFieldRef(n.makeRef()), IntConstant.v(5)), j.newReturnVoidStmt());

        JimpleBody b = newMethod(c, "fill", Collections.emptyList(), VoidType.v());
        Local i = local(b, "i", IntType.v());
        Local arr = local(b, "arr", cellsType);
        Local v = local(b, "v", IntType.v());
        // One index local i over the domain 0 to 3 with step 1; CELLS has 4 cells and all of them
        // end as 5, so both bounds are inclusive.
        soot.HjToJimple.jimple.HjForEachRegionExpr forall = new soot.HjToJimple.jimple.HjForEachRegionExpr(
                new ArrayList<Local>(Collections.singletonList(i)), new ArrayList<>(),
                new ArrayList<>(), new soot.HjToJimple.util.LoopDomain_c(IntConstant.v(0), IntConstant.v(3),
                        IntConstant.v(1)));
        HjRegionStmt entry = new soot.HjToJimple.jimple.HjForEachRegionStmt(forall);
        Stmt hoisted = j.newAssignStmt(arr, j.newStaticFieldRef(cells.makeRef()));
        Stmt kept = j.newAssignStmt(v, j.newStaticFieldRef(n.makeRef()));
        // Per point: arr = CELLS, v = i, v = N, arr[i] = v. The CELLS load depends on nothing in
        // the body, but the N load may not move above v = i, since v = i would then overwrite it
        // and store i instead of 5.
        add(b, j.newNopStmt(), entry, hoisted, j.newAssignStmt(v, i), kept, j.newAssignStmt(j.newArrayRef(arr, i), v), exit(entry),
                j.newReturnVoidStmt());

        ClassLoader loader = compile();
        assertEquals(null, call(loader, "ForallProg", "fill").thrown);
        // [5, 5, 5, 5] shows that every point from 0 to 3 stored N, so the N load stayed after v =
        // i.
        assertEquals("[5, 5, 5, 5]", Arrays.toString((int[]) loader.loadClass("ForallProg").getField("CELLS").get(null)));
        // The hoisted load is still a unit of the fill body after the passes.
        assertTrue(b.getUnits().contains(hoisted));
    }

    @Test(timeout = 60000)
    public void aLabeledLoopRegionCountsThroughItsDomain() throws Exception {
        SootClass c = newClass("LoopProg");
        JimpleBody b = newMethod(c, "sum", Collections.singletonList(IntType.v()), IntType.v());
        Local i = local(b, "i", IntType.v()), s = local(b, "s", IntType.v());
        // label is a nop after the body and is given as both label lists of the loop region.
        Stmt body = j.newAssignStmt(s, j.newAddExpr(s, i)), label = j.newNopStmt();
        soot.HjToJimple.jimple.HjLoopRegionExpr loop = new soot.HjToJimple.jimple.HjLoopRegionExpr(body,
                new ArrayList<Stmt>(Collections.singletonList(label)), new ArrayList<Stmt>(Collections.singletonList(label)));
        loop.addLocal(i);
        // i starts at 0, grows by 1 with ADD and continues while i < p0 with LT.
        loop.setDomains(new soot.HjToJimple.util.LoopDomain_c(IntConstant.v(0), b.getParameterLocal(0), IntConstant.v(1),
                polyglot.ast.Binary.ADD, polyglot.ast.Binary.LT));
        HjRegionStmt entry = new HjRegionStmt(loop);
        add(b, j.newAssignStmt(s, IntConstant.v(0)), entry, body, label, exit(entry), j.newReturnStmt(s));
        // sum(5) adds i = 0, 1, 2, 3, 4 to s, giving 10.
        assertEquals(10, call(compile(), "LoopProg", "sum", 5).value);
    }

    @Test(timeout = 60000)
    public void restrictionsWhoseValueIsDroppedStillBecomeCalls() throws Exception {
        SootClass c = newClass("DropProg");
        JimpleBody b = newMethod(c, "drop", Arrays.asList(RefType.v("hj.lang.dist"), RefType.v("hj.lang.region"),
                RefType.v("hj.array.view.IntArrayView")), VoidType.v());
        // Both restriction expressions stand as invoke statements whose value is discarded; the
        // passes must still turn them into calls.
        add(b, j.newInvokeStmt(new HjDistOr(b.getParameterLocal(0), b.getParameterLocal(1))),
                j.newInvokeStmt(new HjArrayOr(b.getParameterLocal(2), b.getParameterLocal(1))), j.newReturnVoidStmt());
        ClassLoader loader = compile();
        // A region 0..3, a constant dist over it and an int array view on that dist supply the
        // three arguments.
        hj.lang.region r = hj.lang.region.factory.region(0, 3);
        hj.lang.dist d = hj.lang.dist.factory.constant(r);
        Outcome out = call(loader, "DropProg", "drop", d, r,
                hj.array.sharedmemory.SpecializedArrayFactory.factory.newIntArrayView(d, null, true, true, false));
        assertEquals(null, out.thrown);
    }

    /**
     * res[0] = fib(n), with a finish around two asyncs, after which a branch jumps back to the
     * return of the base case; main runs a method without parameters that holds an empty async,
     * then prints fib(args[0]).
     */
    private void fibProgram() {
        SootClass c = newClass("RegFib");
        // idle takes no parameters and holds a finish around an empty async; main calls it before
        // fib.
        JimpleBody idle = newMethod(c, "idle", Collections.emptyList(), VoidType.v());
        HjRegionStmt idleFinish = new HjFinishRegionStmt(new HjFinishRegionExpr());
        HjRegionStmt idleAsync = new HjRegionStmt(new HjAsyncRegionExpr());
        add(idle, idleFinish, idleAsync, j.newNopStmt(), exit(idleAsync), exit(idleFinish), j.newReturnVoidStmt());
        Type intArray = ArrayType.v(IntType.v(), 1);
        JimpleBody fib = newMethod(c, "fib", Arrays.asList(IntType.v(), intArray), VoidType.v());
        Local n = fib.getParameterLocal(0), res = fib.getParameterLocal(1);
        Local x = local(fib, "x", intArray), y = local(fib, "y", intArray);
        Local n1 = local(fib, "n1", IntType.v()), n2 = local(fib, "n2", IntType.v());
        Local a = local(fib, "a", IntType.v()), bb = local(fib, "bb", IntType.v()), sum = local(fib, "sum", IntType.v());
        SootMethodRef fibRef = fib.getMethod().makeRef();
        Stmt recurse = j.newAssignStmt(x, j.newNewArrayExpr(IntType.v(), IntConstant.v(1)));
        HjRegionStmt finish = new HjFinishRegionStmt(new HjFinishRegionExpr());
        HjRegionStmt async1 = new HjRegionStmt(new HjAsyncRegionExpr());
        HjRegionStmt async2 = new HjRegionStmt(new HjAsyncRegionExpr());
        Stmt baseReturn = j.newReturnVoidStmt();
        // n < 2 stores n and returns at baseReturn; otherwise recurse allocates the one-cell
        // arrays x and y, and the finish closes after both asyncs, before x[0] and y[0] are added.
        // On this path n is at least 2, so the final if always jumps back to baseReturn and the
        // last two statements are not reached; for example fib(2) stores 1 + 0 = 1.
        add(fib, j.newIfStmt(j.newGeExpr(n, IntConstant.v(2)), recurse),
                j.newAssignStmt(j.newArrayRef(res, IntConstant.v(0)), n), baseReturn,
                recurse, j.newAssignStmt(y, j.newNewArrayExpr(IntType.v(), IntConstant.v(1))),
                finish, async1, j.newAssignStmt(n1, j.newSubExpr(n, IntConstant.v(1))),
                j.newInvokeStmt(j.newStaticInvokeExpr(fibRef, n1, x)), exit(async1),
                async2, j.newAssignStmt(n2, j.newSubExpr(n, IntConstant.v(2))),
                j.newInvokeStmt(j.newStaticInvokeExpr(fibRef, n2, y)), exit(async2), exit(finish),
                j.newAssignStmt(a, j.newArrayRef(x, IntConstant.v(0))),
                j.newAssignStmt(bb, j.newArrayRef(y, IntConstant.v(0))),
                j.newAssignStmt(sum, j.newAddExpr(a, bb)), j.newAssignStmt(j.newArrayRef(res, IntConstant.v(0)), sum),
                j.newIfStmt(j.newGeExpr(n, IntConstant.v(0)), baseReturn),
                j.newAssignStmt(j.newArrayRef(res, IntConstant.v(0)), n), j.newReturnVoidStmt());

        Type strings = ArrayType.v(RefType.v("java.lang.String"), 1);
        JimpleBody main = newMethod(c, "main", Collections.singletonList(strings), VoidType.v());
        Local arg = local(main, "arg", RefType.v("java.lang.String"));
        Local m = local(main, "m", IntType.v()), r = local(main, "r", intArray), v = local(main, "v", IntType.v());
        Local out = local(main, "out", RefType.v("java.io.PrintStream"));
        // main calls idle, parses args[0] into m, runs fib(m, r) on a new one-cell r and prints
        // r[0].
        add(main, j.newInvokeStmt(j.newStaticInvokeExpr(idle.getMethod().makeRef())),
                j.newAssignStmt(arg, j.newArrayRef(main.getParameterLocal(0), IntConstant.v(0))),
                j.newAssignStmt(m, j.newStaticInvokeExpr(Scene.v().getSootClass("java.lang.Integer")
                        .getMethod("int parseInt(java.lang.String)").makeRef(), arg)),
                j.newAssignStmt(r, j.newNewArrayExpr(IntType.v(), IntConstant.v(1))),
                j.newInvokeStmt(j.newStaticInvokeExpr(fibRef, m, r)),
                j.newAssignStmt(v, j.newArrayRef(r, IntConstant.v(0))),
                j.newAssignStmt(out, j.newStaticFieldRef(Scene.v().getSootClass("java.lang.System")
                        .getFieldByName("out").makeRef())),
                j.newInvokeStmt(j.newVirtualInvokeExpr(out, Scene.v().getSootClass("java.io.PrintStream")
                        .getMethod("void println(int)").makeRef(), v)),
                j.newReturnVoidStmt());
    }

    @Test(timeout = 60000)
    public void workFirstFramesComputeFibOnSeveralWorkers() throws Exception {
        assertEquals("6765", fibOnWorkStealing(TargetedHjRuntime.Mode.WORK_STEALING_WORK_FIRST));
    }

    @Test(timeout = 60000)
    public void adaptiveFramesComputeFibOnSeveralWorkers() throws Exception {
        assertEquals("6765", fibOnWorkStealing(TargetedHjRuntime.Mode.WORK_STEALING_ADAPTIVE));
    }

    private String fibOnWorkStealing(TargetedHjRuntime.Mode mode) throws Exception {
        // The program is built while the mode is still work sharing; the mode changes before
        // compile, which then builds the call graph.
        fibProgram();
        TargetedHjRuntime.setMode(mode);
        ClassLoader loader = compile();
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The compiled main prints through System.out, so it is sent into buf and restored even if
        // main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            // The cast passes the String[] as one argument instead of spreading it as varargs; the
            // expected "6765" is fib(20), so the program sees 20 once --nproc 4 is taken.
            loader.loadClass("RegFib").getMethod("main", String[].class).invoke(null, (Object) new String[] {"--nproc", "4", "20"});
        } finally {
            System.setOut(stdout);
        }
        // trim drops the line end that println adds.
        return buf.toString().trim();
    }
}

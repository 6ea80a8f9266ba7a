package soot.hj;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import soot.Body;
import soot.CompilationDeathException;
import soot.PackManager;
import soot.Scene;
import soot.SceneTransformer;
import soot.SootClass;
import soot.SootMethod;
import soot.SootResolver;
import soot.SourceLocator;
import soot.Transform;
import soot.HjToJimple.JimpleBodyBuilderFactory;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.HabAttrBox;
import soot.HjToJimple.jimple.HabRTClassBuilder;
import soot.HjToJimple.jimple.HabRTWFClassBuilder;
import soot.HjToJimple.jimple.HjFELCTranslator;
import soot.HjToJimple.jimple.HjFEMotionTranslator;
import soot.HjToJimple.jimple.HjHPIRToMPIRTranslator;
import soot.HjToJimple.jimple.HjInternalObjectsTranslator;
import soot.HjToJimple.jimple.HjMHPTranslator;
import soot.HjToJimple.jimple.HjNextTranslator;
import soot.HjToJimple.jimple.HjOVDTranslator;
import soot.HjToJimple.jimple.HjRSTTranslator;
import soot.HjToJimple.jimple.HjRuntimeTranslator;
import soot.HjToJimple.jimple.TargetedHjRuntime;
import soot.HjToJimple.jimple.ext.complex.HjComplexTransformer;
import soot.asm.AsmClassProvider;
import soot.asm.AsmJava9ClassProvider;
import soot.options.Options;
import soot.workstealing.FinishAsyncTransformer;
import soot.workstealing.RuntimeReferences;
import soot.workstealing.WstExceptionInjector;

/**
 * hjc, the HJ compiler: Soot with the HJ passes. Takes Soot's arguments and these HJ options:
 * <ul>
 * <li>-hj-target wsh|help-first|work-first|adaptive: the runtime the output runs on (wsh, the
 * work-sharing runtime, by default);</li>
 * <li>-hj-checks: read and write checks before each field and array access;</li>
 * <li>-hj-verbose: the HJ passes print what they do.</li>
 * </ul>
 * Classes come from class files and from .hj sources on the class path; an argument Foo.hj names
 * the class Foo.
 */
public class Main {
  /** The runtime and Java classes the passes look up. */
  static final String[] RUNTIME_CLASSES = {"hj.lang.Runtime", "hj.lang.place", "hj.lang.activity", "hj.lang.Object",
      "hj.lang.Future", "hj.lang.phaser", "hj.lang.PhaserAbst", "hj.lang.phaserMode", "hj.lang.point", "hj.lang.region",
      "hj.lang.region$factory", "hj.lang.dist", "hj.lang.ArrayView", "hj.array.Operator$Pointwise",
      "hj.array.sharedmemory.SpecializedArrayFactory", "hj.runtime.wsh.Activity", "hj.runtime.wsh.WshRuntime_c",
      "hj.runtime.wsh.ActivityRunner", "hj.runtime.wsh.PhaserImpl", "hj.runtime.wsh.PhaserImpl$Mode",
      "hj.runtime.wsh.phaser.PhaserRegMode", "hj.runtime.wst.adaptive.Worker", "hj.runtime.wst.adaptive.Closure",
      "hj.runtime.wst.adaptive.FinishTreeNode", "hj.runtime.wst.adaptive.Runtime",
      "hj.runtime.wst.adaptive.ActivationFrame", "hj.runtime.wst.adaptive.BfAsyncFrame",
      "hj.runtime.wst.adaptive.DelayedAsync", "hj.runtime.wst.adaptive.WorkerBlockedException",
      "hj.runtime.wst.adaptive.UnCatchableWorkerException", "java.lang.Object", "java.lang.Throwable",
      "java.lang.Error", "java.lang.String", "java.lang.System", "java.lang.NumberFormatException",
      "java.util.Collection", "java.util.List", "java.util.LinkedList", "java.util.Iterator", "java.lang.Boolean",
      "java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
      "java.lang.Float", "java.lang.Double"};

  /**
   * Soot's arguments are the fixed ones above, then every argument that is not an HJ option, with
   * any .hj extension removed. A later -hj-target overrides an earlier one.
   */
  public static void main(String[] args) {
    // Frames save only locals not named $ (FinishAsyncTransformer), under the local's name: jb.sils
    // would leave a new object only in a $ local, and original names keep the splitter's '#'.
    List<String> sootArgs = new ArrayList<String>(
        Arrays.asList("-w", "-pp", "-no-bodies-for-excluded", "-p", "jb.sils", "enabled:false"));
    boolean checks = false;
    // Set before parsing, so the runtime is work sharing unless an -hj-target comes.
    TargetedHjRuntime.setMode(TargetedHjRuntime.Mode.WORK_SHARING);
    for (int i = 0; i < args.length; i++) {
      // The value of -hj-target is the next argument, and the loop skips it.
      if (args[i].equals("-hj-target"))
        TargetedHjRuntime.setMode(target(args[++i]));
      else if (args[i].equals("-hj-checks"))
        checks = true;
      else if (args[i].equals("-hj-verbose"))
        Util.setHjVerbose(true);
      else
        sootArgs.add(HjClassProvider.removeHjExtension(args[i]));
    }
    // Only the work-stealing targets keep Soot's call-graph phase.
    if (TargetedHjRuntime.isRuntimeWorkSharing())
      sootArgs.addAll(Arrays.asList("-p", "cg", "enabled:false"));
    // The runtime classes are looked up on Soot's class path: they are where this class is.
    String runtime = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
    // This is the largest index among the three spellings, so the class-path option given last
    // wins. It is -1 when none is given. A class-path option with no value after it gets a
    // separate -cp.
    int cp = Math.max(sootArgs.indexOf("-cp"), Math.max(sootArgs.indexOf("-soot-class-path"), sootArgs.indexOf("-soot-classpath")));
    // The runtime goes after the user's entries, so their classes are found first.
    if (cp >= 0 && cp + 1 < sootArgs.size())
      sootArgs.set(cp + 1, sootArgs.get(cp + 1) + File.pathSeparator + runtime);
    else
      sootArgs.addAll(Arrays.asList("-cp", runtime));

    // Must run before Soot starts, so the providers and basic classes are in place when classes
    // are resolved.
    setUp();
    // An effectively final copy for the anonymous transformer.
    boolean withChecks = checks;
    // wjtp runs only in whole-program mode, which the -w above turns on. The HJ passes run there
    // once, over the whole scene.
    PackManager.v().getPack("wjtp").add(new Transform("wjtp.hj", new SceneTransformer() {
      protected void internalTransform(String phaseName, Map<String, String> options) {
        runPasses(withChecks);
      }
    }));
    try {
      soot.Main.v().run(sootArgs.toArray(new String[0]));
      // Soot leaves a class it could not find as an empty class.
      for (String c : Options.v().classes())
        if (SourceLocator.v().getClassSource(c) == null)
          throw new CompilationDeathException(CompilationDeathException.COMPILATION_ABORTED,
              "couldn't find class: " + c + " (is your soot-class-path set properly?)");
    } catch (CompilationDeathException | SootResolver.SootClassNotFoundException e) {
      // A class that cannot be found, or an aborted compilation, ends hjc with status 1 and the
      // message.
      System.err.println("hjc: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Joins the HJ front end to Soot (the .hj sources beside the class files, the HJ body builder)
   * and asks for the runtime classes the passes look up.
   */
  public static void setUp() {
    // Soot asks the providers in this order, so a .hj source is tried before a class file of the
    // same name.
    SourceLocator.v().setClassProviders(
        Arrays.asList(new HjClassProvider(), new AsmClassProvider(), new AsmJava9ClassProvider()));
    soot.javaToJimple.InitialResolver.v().setJBBFactory(new JimpleBodyBuilderFactory());
    // Signatures are enough here; these classes get no bodies.
    for (String c : RUNTIME_CLASSES)
      Scene.v().addBasicClass(c, SootClass.SIGNATURES);
  }

  /**
   * An unknown name aborts with a CompilationDeathException.
   */
  private static TargetedHjRuntime.Mode target(String name) {
    switch (name) {
    case "wsh":
      return TargetedHjRuntime.Mode.WORK_SHARING;
    case "help-first":
      return TargetedHjRuntime.Mode.WORK_STEALING_HELP_FIRST;
    case "work-first":
      return TargetedHjRuntime.Mode.WORK_STEALING_WORK_FIRST;
    case "adaptive":
      return TargetedHjRuntime.Mode.WORK_STEALING_ADAPTIVE;
    default:
      throw new CompilationDeathException(CompilationDeathException.COMPILATION_ABORTED, "unknown -hj-target " + name);
    }
  }

  /**
   * The HJ passes over the application classes, in the order their code needs: complex values,
   * then per body the region structure tree, may-happen-in-parallel, forall motion and chunking,
   * high-level to mid-level regions, next and HJ operators; for work-first and adaptive the
   * frames; the runtime calls; then the read and write checks, and for work stealing the
   * work-stealing transformation of the work-sharing shape.
   */
  public static void runPasses(boolean checks) {
    // This is a snapshot, because the passes add classes. Bodies are retrieved up front because
    // bodies() lists only methods that already have an active body.
    List<SootClass> classes = new ArrayList<SootClass>(Scene.v().getApplicationClasses());
    for (SootClass c : classes)
      for (SootMethod m : new ArrayList<SootMethod>(c.getMethods()))
        if (m.isConcrete())
          m.retrieveActiveBody();

    // The complex steps keep this order: inline, then fix the methods, then each body, then clean
    // the classes.
    HjComplexTransformer complex = HjComplexTransformer.v();
    complex.inlineComplex(classes.iterator());
    complex.handleMethods(classes.iterator());
    for (Body b : bodies(classes))
      complex.transform(b);
    complex.cleanClass(classes.iterator());

    // Per body, each pass reads what the one before left, so the order is fixed.
    for (Body b : bodies(classes)) {
      HjRSTTranslator.v().transform(b);
      HjMHPTranslator.v().transform(b);
      HjFEMotionTranslator.v().transform(b);
      HjFELCTranslator.v().transform(b);
      HjHPIRToMPIRTranslator.v().transform(b);
      HjNextTranslator.v().transform(b);
      HjInternalObjectsTranslator.v().transform(b);
    }
    // Help-first and work sharing build no frames here.
    if (TargetedHjRuntime.isRuntimeWorkStealingWorkFirst())
      buildFrames(HabRTWFClassBuilder.v(), classes);
    else if (TargetedHjRuntime.isRuntimeWorkStealingAdaptive())
      buildFrames(HabRTClassBuilder.v(), classes);
    // Application classes are read again, so classes added by buildFrames are translated too.
    for (Body b : bodies(new ArrayList<SootClass>(Scene.v().getApplicationClasses())))
      HjRuntimeTranslator.v().transform(b);

    // The checks go in after the runtime calls.
    if (checks)
      HjOVDTranslator.v().transform();
    // The work-stealing transformation comes first; then each application body, read afresh, gets
    // the exception injection if it needs it.
    if (TargetedHjRuntime.isRuntimeWorkStealing()) {
      FinishAsyncTransformer.v().transform();
      WstExceptionInjector injector = new WstExceptionInjector();
      for (Body b : bodies(new ArrayList<SootClass>(Scene.v().getApplicationClasses())))
        if (WstExceptionInjector.needExceptionInjection(b))
          injector.injectWstException(b);
    }
  }

  /**
   * Work-stealing code for the async regions: each method that holds one, or calls such a method,
   * gets a fast clone (with the worker as its first parameter), a slow clone and a frame
   * class, and its calls to the others go to their fast clones; main becomes a start of the
   * work-stealing runtime on main's frame.
   */
  static void buildFrames(HabRTClassBuilder builder, List<SootClass> classes) {
    List<SootMethod> parallel = new ArrayList<SootMethod>();
    Map<SootMethod, HabAttrBox> contMethodMap = new HashMap<SootMethod, HabAttrBox>();
    // The region structure tree is built again on the bodies as the earlier passes left them.
    for (Body b : bodies(classes))
      HjRSTTranslator.v().transform(b);
    // Fixpoint: addContMethod registers a method, so its callers can qualify in a later round. The
    // loop ends after a round that adds none.
    for (boolean grown = true; grown;) {
      grown = false;
      for (Body b : bodies(classes))
        if (!parallel.contains(b.getMethod())
            && builder.hasContinuation(Util.getRSTNode(b.getMethod()), contMethodMap, false)) {
          parallel.add(b.getMethod());
          builder.addContMethod(b.getMethod());
          grown = true;
        }
    }
    // Every fast clone is made and mapped before any async is extracted, so extraction can reach
    // any method's clone through the map.
    for (SootMethod m : parallel) {
      HabAttrBox box = new HabAttrBox();
      box.setOrigMethod(m);
      // The original and its fast clone share one box.
      contMethodMap.put(m, box);
      builder.identityLocals(m);
      SootMethod fastClone = builder.createFCMethod(m, box);
      box.setFastClone(fastClone);
      contMethodMap.put(fastClone, box);
    }
    for (SootMethod m : parallel)
      builder.extractAsync(contMethodMap.get(m).getFastClone(), m, Util.getRSTNode(m), contMethodMap, 0);
    Map<SootMethod, SootClass> frames = new HashMap<SootMethod, SootClass>();
    for (SootMethod m : parallel)
      frames.put(m, builder.buildFrameClass(m, contMethodMap, contMethodMap.get(m), new HashMap(), new HashMap()));
    // the fast clones, and the execute methods of the asyncs taken out into task classes
    for (HabAttrBox box : new HashSet<HabAttrBox>(contMethodMap.values()))
      builder.resetMethodInvoke(Util.getRSTNode(box.getFastClone()), box, contMethodMap);
    // Originals are removed only after every frame class is built from them.
    for (SootMethod m : parallel) {
      SootClass c = m.getDeclaringClass();
      c.removeMethod(m);
      if (Util.isMainMethod(m)) {
        // Initialized before main's replacement is generated.
        RuntimeReferences.v().initialize();
        FinishAsyncTransformer.v().generateMainFunc(c, frames.get(m), contMethodMap.get(m).getFrameCon());
      }
    }
  }

  /**
   * Only methods with an active body are listed. The method list is copied, so the caller may add
   * or remove methods while it walks the bodies.
   */
  private static List<Body> bodies(List<SootClass> classes) {
    List<Body> bodies = new ArrayList<Body>();
    for (SootClass c : classes)
      for (SootMethod m : new ArrayList<SootMethod>(c.getMethods()))
        if (m.hasActiveBody())
          bodies.add(m.getActiveBody());
    return bodies;
  }
}

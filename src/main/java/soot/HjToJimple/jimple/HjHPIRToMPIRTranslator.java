/*
 * Rewrites a Jimple body in which region statements bracket HJ loops. ForEach, ForLoop, AtEach and
 * labeled Loop regions become explicit loop control built from calls on hj.lang.region,
 * hj.lang.dist, hj.lang.point and java.util.Iterator, and unlabeled Loop regions lose only their
 * markers. One iterator walks the unit chain; when it meets a handled region entry, the matching
 * handler consumes that same iterator up to the region's exit and dispatches nested regions
 * recursively, so the outer walk resumes after the whole region. Handlers never edit the chain:
 * they record statement lists to insert after anchor statements in a shared map, and statements to
 * delete in a shared list. Insertions and then deletions are applied only after the walk ends, so
 * the iterator never sees a changed chain and every anchor still exists when code is placed after
 * it.
 */
package soot.HjToJimple.jimple;

import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import polyglot.ast.Binary;

import soot.Body;
import soot.BodyTransformer;
import soot.BooleanType;
import soot.G;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Place_c;
import soot.IntType;
import soot.Local;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootFieldRef;
import soot.SootMethod;
import soot.Value;
import soot.jimple.CastExpr;
import soot.jimple.ConditionExpr;
import soot.jimple.FieldRef;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.StmtBody;
import soot.jimple.VirtualInvokeExpr;
import soot.util.Chain;

/** This phase inserts runtime calls to the Java API. It translates Loop regions, ForLoop regions, ForEach regions
 * and AtEach regions into plain loops with runtime calls. Async regions are kept for MPIR.
 */
public class HjHPIRToMPIRTranslator extends BodyTransformer {
  public HjHPIRToMPIRTranslator(Singletons.Global g) {
  }

  public static HjHPIRToMPIRTranslator v() {
    // Obtains the instance through HjSingletons, supplying a constructor call with a null argument
    // for when one has to be created.
    return HjSingletons.get(HjHPIRToMPIRTranslator.class, () -> new HjHPIRToMPIRTranslator(null));
  }

  @Override
  protected void internalTransform(Body body, String phaseName, Map opts) {
    // A non-static method must have a this local; otherwise the body is rejected with an Error
    // before any rewriting starts.
    if (!body.getMethod().isStatic() && (body.getThisLocal() == null)) {
      throw new Error("H2M this local");
    }
    // When HJ verbose output is on, the whole input body is printed before it is transformed.
    if (Util.hjVerbose()) {
      G.v().out.println("HPIR: " + body);
    }
    hjHPIRToMPIRTransform(body, phaseName, opts);
  }

  /**
   * Requires a StmtBody, since the cast below fails for any other Body kind; all rewriting is
   * collected first and applied to the chain at the end.
   */
  protected void hjHPIRToMPIRTransform(Body body, String phaseName, Map opts) {
    StmtBody stmtBody = (StmtBody) body;
    Chain units = stmtBody.getUnits();
    // rtStmtMap maps an anchor statement already in the chain to the new statements that must
    // follow it; removeStmts collects region markers and labels to delete once all insertion is
    // done.
    HashMap<Stmt, ArrayList<Stmt>> rtStmtMap = new HashMap<Stmt, ArrayList<Stmt>>();
    ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
    Iterator stmtIt = units.iterator();
    Stmt stmt;
    while (stmtIt.hasNext()) {
      stmt = (Stmt) stmtIt.next();
      // Statements that are not RegionStmts, and region kinds not listed below, are passed over
      // and stay in the chain unchanged.
      if (stmt instanceof RegionStmt) {
        Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
        if (regionExpr instanceof ForEachRegionExpr) {
          // Each handler advances stmtIt past the region's body and exit, so the next pass of this
          // loop starts after the whole region.
          handleForEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (regionExpr instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (regionExpr instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (regionExpr instanceof LoopRegionExpr) {
          // Labeled loops get explicit counter control; unlabeled ones only have their entry and
          // exit markers removed.
          if (((LoopRegionExpr) regionExpr).isLabeled()) {
            handleLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else {
            handleIrregularLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          }
        }
      }
    }

    // Insert each generated statement list after its anchor statement, in order
    Iterator rtStmtIter = rtStmtMap.keySet().iterator();
    // Each list is inserted as one run directly after its anchor, with preStmt moving to the last
    // inserted statement so the list keeps its order: anchor s with list [a, b, c] yields s, a, b,
    // c. Because every list is tied to its own anchor, the HashMap's iteration order does not
    // change where a list lands.
    while (rtStmtIter.hasNext()) {
      Stmt stmt1 = (Stmt) rtStmtIter.next();
      ArrayList<Stmt> rtStmts = rtStmtMap.get(stmt1);
      Iterator<Stmt> stmtIter = rtStmts.iterator();
      Stmt preStmt = stmt1;
      Stmt rtStmt = null;
      while (stmtIter.hasNext()) {
        rtStmt = stmtIter.next();
        body.getUnits().insertAfter(rtStmt, preStmt);
        preStmt = rtStmt;
      }
    }
    // Deletion comes after all insertions because region entry and exit markers are themselves
    // anchors; inserting first puts the generated code where those markers stood before they are
    // removed.
    Iterator<Stmt> stmtIter = removeStmts.iterator();
    while (stmtIter.hasNext()) {
      body.getUnits().remove(stmtIter.next());
    }
  }

  /**
   * Builds the region value for a loop domain by appending construction statements to stmtList and
   * returning the local holding the result; every call goes through factoryLocal, which must be
   * assigned by an earlier statement in the same list.
   */
  protected Local generateRegionCall(LoopDomain domains, LocalGenerator lg, Local factoryLocal,
                                               SootClass hjRegionClass, SootClass hjRegionFactoryClass,
                                               SootMethod regionIntMethod_hjRegionIntValueType, ArrayList<Stmt> stmtList) {
    Iterator<LoopDomain> domainIter;
    Local regionLocal = null;
    ArrayList paramsList = new ArrayList();
    ArrayList typesList = new ArrayList();
    // With sub-domains, each one is built first by recursion, and its result local becomes one
    // argument of the combining region call below, with hj.lang.region as the matching parameter
    // type.
    if (domains.hasSubDomains()) {
      domainIter = domains.getSubDomains().iterator();
      while (domainIter.hasNext()) {
        regionLocal = generateRegionCall(domainIter.next(), lg, factoryLocal, hjRegionClass, hjRegionFactoryClass,
                                         regionIntMethod_hjRegionIntValueType, stmtList);
        paramsList.add(regionLocal);
        typesList.add(hjRegionClass.getType());
      }
    } else {
      // A leaf that already carries a domain value returns it directly and emits nothing, so that
      // value must be a Local or the cast fails; this return also skips the wrapping call below.
      if (domains.getDomainValue() != null) {
        return (Local) domains.getDomainValue();
      } else {
        // A range leaf calls region(int, int) with its initial and terminal values, and the result
        // then goes through the wrapping call below, giving two statements per range leaf.
        ArrayList regionParams = new ArrayList();
        regionParams.add(domains.getInitialValue());
        regionParams.add(domains.getTerminalValue());
        VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(factoryLocal,
                                                                          regionIntMethod_hjRegionIntValueType.makeRef(),
                                                                          regionParams);
        regionLocal = lg.generateLocal(hjRegionClass.getType());
        Stmt assignStmt = Jimple.v().newAssignStmt(regionLocal, virtualInvoke);
        stmtList.add(assignStmt);
        paramsList.add(regionLocal);
        typesList.add(regionLocal.getType());
      }
    }

    // The overload is chosen by the collected argument types, so the factory class must declare
    // region with exactly that arity and those types. Example: range sub-domains 0:n and 20:m
    // produce a = region(0, n), b = region(a), c = region(20, m), d = region(c), e = region(b, d),
    // and e is returned.
    SootMethod regionRefMethod_hjRegionValueType = hjRegionFactoryClass.getMethod("region", typesList, hjRegionClass
        .getType());
    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(factoryLocal,
                                                                      regionRefMethod_hjRegionValueType.makeRef(),
                                                                      paramsList);
    regionLocal = lg.generateLocal(hjRegionClass.getType());
    Stmt assignStmt = Jimple.v().newAssignStmt(regionLocal, virtualInvoke);
    stmtList.add(assignStmt);
    return regionLocal;
  }

  /**
   * Emits code that takes the next element from the iterator in iterLocal, casts it to
   * hj.lang.point and assigns each local from localIter the coordinate at its position, starting
   * at 0. For locals [i, j] this gives o = iter.next(); p = (hj.lang.point) o; i = p.get(0); j =
   * p.get(1).
   */
  protected void generateRegionIterator(Iterator<Local> localIter, Body body, LocalGenerator lg, Local iterLocal,
                                        SootClass javaIterClass, ArrayList<Stmt> stmtList) {
    SootClass hjPointClass = Scene.v().getSootClass("hj.lang.point");
    SootClass objectClass = Scene.v().getSootClass("java.lang.Object");
    // next is looked up with an Object return type, matching the erased java.util.Iterator
    // signature, which is why the cast to point must come before get can be called.
    SootMethod nextMethod = javaIterClass.getMethod("next", Collections.EMPTY_LIST, objectClass.getType());
    InterfaceInvokeExpr interfaceInvoke = Jimple.v().newInterfaceInvokeExpr(iterLocal, nextMethod.makeRef(),
                                                                            Collections.EMPTY_LIST);
    Local objectLocal = lg.generateLocal(objectClass.getType());
    Stmt assignStmt = Jimple.v().newAssignStmt(objectLocal, interfaceInvoke);
    stmtList.add(assignStmt);
    CastExpr castExpr = Jimple.v().newCastExpr(objectLocal, hjPointClass.getType());
    Local pointLocal = lg.generateLocal(castExpr.getCastType());
    Stmt castAssign = Jimple.v().newAssignStmt(pointLocal, castExpr);
    stmtList.add(castAssign);
    ArrayList typesList = new ArrayList();
    typesList.add(IntType.v());
    SootMethod pointGetMethod = hjPointClass.getMethod("get", typesList, IntType.v());
    Local domainLocal;
    int dimCount = 0;
    // dimCount is the coordinate index, so the order of localIter decides which local receives
    // which dimension.
    while (localIter.hasNext()) {
      domainLocal = localIter.next();
      ArrayList paramList = new ArrayList();
      paramList.add(IntConstant.v(dimCount++));
      VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(pointLocal, pointGetMethod.makeRef(), paramList);
      assignStmt = Jimple.v().newAssignStmt(domainLocal, virtualInvoke);
      stmtList.add(assignStmt);
    }
  }

  /** <pre>
   * Handle forEach region:
   *       region each_region is forall(point[i, j]: array);
   *   by
   *       factory_local = hj.lang.region.factory;
   *       region regionvar = factory_local.region(...)  ...;
   *       iterhasnext_local varname= (iterhasnext_local)regionvar.iterator();
   *       forEach_start:
   *       if (varname.hasNext() == 0) goto forEach_end;
   *       point_local = (hj.lang.point)varname.next();
   *       i = point_local.get(0);
   *       j = point_local.get(1);
   *       regionAsync async_start
   *       <region body>
   *       regionAsyncExit(async_start, async_end) async_end;
   *       goto forEach_start;
   *       forEach_end:    nop;
   *
   * </pre>
   */
  protected void handleForEachRegion(RegionStmt forEachRegionStmt, Body body, Iterator<Stmt> stmtIt,
                                     HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
    // Generated code is split in two: predStmts go right after the forEach entry statement and
    // succStmts right after its exit statement, so the original body stays between them.
    ForEachRegionExpr forEachRegion = (ForEachRegionExpr) forEachRegionStmt.getRegionExpr();

    // Generate predecessor statements for forEachRegionStmt
    ArrayList<Stmt> predStmts = new ArrayList<Stmt>();

    // Generate successor statements for regionExitStmt
    ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
    // Helpful SootClass definition
    Scene.v().getSootClass("hj.lang.point");
    SootClass hjRegionClass = Scene.v().getSootClass("hj.lang.region");
    SootClass hjRegionFactoryClass = Scene.v().getSootClass("hj.lang.region$factory");
    SootClass javaIterClass = Scene.v().getSootClass("java.util.Iterator");

    LocalGenerator lg = new LocalGenerator(body);

    Local factoryLocal;
    Local regionLocal;
    Local iterLocal;
    Local hasNextLocal;
    ArrayList regionIntParams = new ArrayList();
    regionIntParams.add(IntType.v());
    regionIntParams.add(IntType.v());
    // The region(int, int) overload is handed down for the range leaves of the domain tree.
    SootMethod regionIntMethod = hjRegionFactoryClass.getMethod("region", regionIntParams, hjRegionClass.getType());

    // The static field hj.lang.region.factory is read into a local because a Jimple instance
    // invoke needs a local as its receiver.
    SootFieldRef sootField = Scene.v().makeFieldRef(hjRegionClass, "factory", hjRegionFactoryClass.getType(), true);
    FieldRef fieldRef = Jimple.v().newStaticFieldRef(sootField);
    factoryLocal = lg.generateLocal(hjRegionFactoryClass.getType());
    predStmts.add(Jimple.v().newAssignStmt(factoryLocal, fieldRef));

    // The region construction statements follow the factory read in predStmts, since they all call
    // through factoryLocal.
    regionLocal = generateRegionCall(forEachRegion.getDomains(), lg, factoryLocal, hjRegionClass, hjRegionFactoryClass,
                                     regionIntMethod, predStmts);

    ArrayList iterParams = new ArrayList();
    SootMethod iterMethod = hjRegionClass.getMethod("iterator", iterParams, javaIterClass.getType());
    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(regionLocal, iterMethod.makeRef(),
                                                                      Collections.EMPTY_LIST);
    iterLocal = lg.generateLocal(javaIterClass.getType());
    Stmt assignStmt = Jimple.v().newAssignStmt(iterLocal, virtualInvoke);
    predStmts.add(assignStmt);

    SootMethod hasNextMethod = javaIterClass.getMethod("hasNext", Collections.EMPTY_LIST, BooleanType.v());
    InterfaceInvokeExpr interfaceInvoke = Jimple.v().newInterfaceInvokeExpr(iterLocal, hasNextMethod.makeRef(),
                                                                            Collections.EMPTY_LIST);
    hasNextLocal = lg.generateLocal(BooleanType.v());
    assignStmt = Jimple.v().newAssignStmt(hasNextLocal, interfaceInvoke);
    predStmts.add(assignStmt);

    // The hasNext assignment, not the if, is the target of the back jump, so hasNext is called
    // again on every pass; jumping to the if would retest the first answer.
    Stmt loopEntryLabel = assignStmt;
    // A fresh nop marks the loop exit; it is put last in succStmts, so leaving the loop lands
    // after the async exit and the back jump.
    Stmt loopExitLabel = Jimple.v().newNopStmt();

    // Jimple treats boolean values as ints, so comparing the hasNext result with 0 tests for
    // false.
    ConditionExpr condExpr = Jimple.v().newEqExpr(hasNextLocal, IntConstant.v(0));
    IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, loopExitLabel);
    predStmts.add(ifStmt);

    // The next point is taken and split into the region's locals before the async entry, so each
    // async sees the coordinates of its own iteration.
    generateRegionIterator(forEachRegion.getLocals().iterator(), body, lg, iterLocal, javaIterClass, predStmts);

    // Generate the statements for async regions
    AsyncRegionExpr asyncEntryExpr = HjStmtFactory.newAsyncRegionExpr();
    // Entry and exit expressions are linked both ways, and the entry takes the forEach's phasers
    // and places, so each iteration's body becomes one async region carrying them.
    RegionExit asyncExitExpr = HjStmtFactory.newRegionExitExpr(asyncEntryExpr);
    asyncEntryExpr.setExit(asyncExitExpr);
    asyncExitExpr.setEntry(asyncEntryExpr);
    asyncEntryExpr.setPhasers(forEachRegion.getPhasers());
    asyncEntryExpr.setPlaces(forEachRegion.getPlaces());
    RegionStmt asyncEntryStmt = HjStmtFactory.newRegionStmt(asyncEntryExpr);
    // The async entry is the last of predStmts, so it sits immediately before the first original
    // body statement.
    predStmts.add(asyncEntryStmt);

    // Handle statements in region body and retrieve variable regionExitStmt
    RegionExit regionExitExpr = forEachRegion.getExit();
    Stmt regionExitStmt = null;
    Stmt stmt = null;
    // Advances the shared iterator through the body; nested regions go to their handlers, which
    // advance it past their own exits, so the exit checked here can only be this region's. If the
    // chain ends first, next throws NoSuchElementException.
    do {
      stmt = stmtIt.next();
      if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
          handleForEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
          Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
          if (((LoopRegionExpr) regionExpr).isLabeled()) {
            handleLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else {
            handleIrregularLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          }
        }
      }
    } while (!(stmt instanceof RegionStmt) || (((RegionStmt) stmt).getRegionExpr() != regionExitExpr));
    regionExitStmt = stmt;

    // Generate the exit statements for the regions
    RegionStmt asyncExitStmt = HjStmtFactory.newRegionStmt(asyncExitExpr);
    // Connecting the async entry and exit statements pairs them for the phase that handles async
    // regions.
    HjRegionStmt.setConnect(asyncEntryStmt, asyncExitStmt);
    succStmts.add(asyncExitStmt);
    // Each pass ends with the async exit and a jump back to the hasNext call; the exit nop after
    // them is reached only when hasNext returns false.
    succStmts.add(Jimple.v().newGotoStmt(loopEntryLabel));
    succStmts.add(loopExitLabel);

    // Both region markers are scheduled for removal; the generated code inserted after them takes
    // their places.
    rtStmtMap.put(forEachRegionStmt, predStmts);
    rtStmtMap.put(regionExitStmt, succStmts);
    removeStmts.add(forEachRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /**
   * Generates one nested loop per remaining local, iterating from rank(k).low() to rank(k).high().
   * Returns the loop entry statement of the outermost generated loop, or null if no locals remain.
   */
  protected Stmt generateRegionRanks(Iterator<Local> localIter, Body body, LocalGenerator lg, Local regionLocal,
                                           SootClass regionClass, SootMethod rankMethod_hjInt,
                                           SootMethod lowMethod, SootMethod highMethod, int rankCount,
                                           ArrayList<Stmt> predStmts, ArrayList<Stmt> succStmts,
                                           Stmt loopExitLabel) {
    // Builds one counting loop per remaining local, nested by recursion, putting the loop head in
    // predStmts and the increment and back jump in succStmts.
    Stmt loopEntryLabel = null;
    if (localIter.hasNext()) {
      ArrayList rankParams = new ArrayList();
      // rankCount is the dimension number for this level; the increment only changes the value
      // handed to the recursive call, so level k queries rank(k).
      rankParams.add(IntConstant.v(rankCount++));
      VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(regionLocal, rankMethod_hjInt.makeRef(), rankParams);
      // rank returns an hj.lang.region, so the range of this dimension is held in a region-typed
      // local.
      Local rankLocal = lg.generateLocal(regionClass.getType());
      Stmt assignStmt = Jimple.v().newAssignStmt(rankLocal, virtualInvoke);
      predStmts.add(assignStmt);

      virtualInvoke = Jimple.v().newVirtualInvokeExpr(rankLocal, lowMethod.makeRef(), Collections.EMPTY_LIST);
      Local loopIterLocal = lg.generateLocal(IntType.v());
      assignStmt = Jimple.v().newAssignStmt(loopIterLocal, virtualInvoke);
      predStmts.add(assignStmt);

      virtualInvoke = Jimple.v().newVirtualInvokeExpr(rankLocal, highMethod.makeRef(), Collections.EMPTY_LIST);
      Local termLocal = lg.generateLocal(IntType.v());
      assignStmt = Jimple.v().newAssignStmt(termLocal, virtualInvoke);
      predStmts.add(assignStmt);

      Stmt newLoopExitLabel = Jimple.v().newNopStmt();
      // Exits when the counter exceeds high, so both bounds are inclusive: low 0 and high 2 give
      // counter values 0, 1 and 2. A dimension with low above high goes straight to loopExitLabel,
      // the exit of the enclosing level or of the whole loop.
      ConditionExpr condExpr = Jimple.v().newGtExpr(loopIterLocal, termLocal);
      IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, loopExitLabel);
      predStmts.add(ifStmt);
      // The test is the back-jump target, so this level reads rank, low and high once per entry,
      // while an inner level reruns its rank, low and high calls on every pass of the outer one.
      loopEntryLabel = ifStmt;

      // The loop variable receives a copy of the counter, so the body can change it without
      // disturbing the iteration.
      Local iterLocal = localIter.next();
      assignStmt = Jimple.v().newAssignStmt(iterLocal, loopIterLocal);
      predStmts.add(assignStmt);

      // The inner level exits to newLoopExitLabel, which lands just before this level's increment,
      // and its succ statements are appended first so inner loops close before outer ones. For
      // locals [i, j] succStmts becomes nop_j, iter_j += 1, goto test_j, nop_i, iter_i += 1, goto
      // test_i.
      generateRegionRanks(localIter, body, lg, regionLocal, regionClass, rankMethod_hjInt, lowMethod, highMethod, rankCount,
                          predStmts, succStmts, newLoopExitLabel);
      succStmts.add(newLoopExitLabel);
      assignStmt = Jimple.v().newAssignStmt(loopIterLocal, Jimple.v().newAddExpr(loopIterLocal, IntConstant.v(1)));
      succStmts.add(assignStmt);
      succStmts.add(Jimple.v().newGotoStmt(loopEntryLabel));
    }
    // Returns null when no locals remain, in which case nothing has been emitted.
    return loopEntryLabel;
  }

  /** <pre>
   * region forloop_region is forall[i = 0 : count, j = 20 : count2]{
   * <region body>
   * }
   * by
   * region regionvar = hj.lang.region.factory.region(...) ...;
   * int forSize = regionvar.size();
   * if (forSize == 0) goto loop_exit;
   * rank_0 = regionvar.rank(0);
   * iter_0 = rank_0.low();
   * term_0 = rank_0.high();
   * if (iter_0 > term_0) goto loop_exit;
   * i = iter_0;
   *   rank_1 = regionvar.rank(1); ... j = iter_1;
   *   <region body>
   *   ... iter_1 = iter_1 + 1; goto ...;
   * inner_exit: iter_0 = iter_0 + 1;
   * goto if (iter_0 > term_0);
   * loop_exit:
   *
   * </pre>
   */
  protected void handleForLoopRegion(RegionStmt forLoopRegionStmt, Body body, Iterator<Stmt> stmtIt,
                                     HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
    // Works like forEach but iterates with nested counters over region ranks instead of an
    // iterator and creates no async region; its generated tail goes after the region's back-edge
    // statement rather than after its exit.
    ForLoopRegionExpr forLoopRegion = (ForLoopRegionExpr) forLoopRegionStmt.getRegionExpr();

    // Generate predecessor statements for forLoopRegionStmt
    ArrayList<Stmt> predStmts = new ArrayList<Stmt>();

    // Generate successor statements for the loop continue label
    ArrayList<Stmt> succStmts = new ArrayList<Stmt>();

    // Helpful SootClass definition
    Scene.v().getSootClass("hj.lang.point");
    SootClass hjRegionClass = Scene.v().getSootClass("hj.lang.region");
    SootClass hjRegionFactoryClass = Scene.v().getSootClass("hj.lang.region$factory");
    Scene.v().getSootClass("java.util.Iterator");

    LocalGenerator lg = new LocalGenerator(body);

    Local facotyrLocal;
    Local regionLocal;
    Stmt assignStmt;
    ArrayList regionIntParams = new ArrayList();
    regionIntParams.add(IntType.v());
    regionIntParams.add(IntType.v());
    SootMethod regionIntMethod = hjRegionFactoryClass.getMethod("region", regionIntParams, hjRegionClass.getType());

    SootFieldRef sootField = Scene.v().makeFieldRef(hjRegionClass, "factory", hjRegionFactoryClass.getType(), true);
    FieldRef fieldRef = Jimple.v().newStaticFieldRef(sootField);
    facotyrLocal = lg.generateLocal(hjRegionFactoryClass.getType());
    predStmts.add(Jimple.v().newAssignStmt(facotyrLocal, fieldRef));

    regionLocal = generateRegionCall(forLoopRegion.getDomains(), lg, facotyrLocal, hjRegionClass, hjRegionFactoryClass,
                                     regionIntMethod, predStmts);

    // size() is tested first, so an empty region skips every rank query and jumps straight to the
    // loop exit.
    SootMethod sizeMethod = hjRegionClass.getMethod("size", Collections.EMPTY_LIST, IntType.v());
    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(regionLocal, sizeMethod.makeRef(),
                                                                      Collections.EMPTY_LIST);
    Local sizeLocal = lg.generateLocal(IntType.v());
    assignStmt = Jimple.v().newAssignStmt(sizeLocal, virtualInvoke);
    predStmts.add(assignStmt);
    // Only the first loop exit and the first back edge recorded on the region are used; at least
    // one of each must exist, or next() throws NoSuchElementException.
    Stmt loopExitLabel = forLoopRegion.getLoopExits().iterator().next();
    Stmt loopContLabel = forLoopRegion.getBackEdges().iterator().next();
    ConditionExpr condExpr = Jimple.v().newEqExpr(sizeLocal, IntConstant.v(0));
    IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, loopExitLabel);
    predStmts.add(ifStmt);

    ArrayList rankParams = new ArrayList();
    rankParams.add(IntType.v());
    SootMethod rankMethod = hjRegionClass.getMethod("rank", rankParams, hjRegionClass.getType());
    SootMethod lowMethod = hjRegionClass.getMethod("low", Collections.EMPTY_LIST, IntType.v());
    SootMethod highMethod = hjRegionClass.getMethod("high", Collections.EMPTY_LIST, IntType.v());

    // The outermost counter loop exits to the same statement as the empty-size test; the returned
    // entry statement is not needed, because every level's back jump is already in succStmts.
    generateRegionRanks(forLoopRegion.getLocals().iterator(), body, lg, regionLocal, hjRegionClass, rankMethod, lowMethod,
                        highMethod, 0, predStmts, succStmts, loopExitLabel);

    // Handle statements in region body and retrieve variable regionExitStmt
    RegionExit regionExitExpr = forLoopRegion.getExit();
    Stmt regionExitStmt = null;
    Stmt stmt = null;
    // The body is scanned exactly as in forEach, leaving nested regions to their handlers and
    // stopping at this region's exit object.
    do {
      stmt = stmtIt.next();
      if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
          handleForEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
          Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
          if (((LoopRegionExpr) regionExpr).isLabeled()) {
            handleLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else {
            handleIrregularLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          }
        }
      }
    } while (!(stmt instanceof RegionStmt) || (((RegionStmt) stmt).getRegionExpr() != regionExitExpr));
    regionExitStmt = stmt;

    // Generate the exit statements for the regions
    rtStmtMap.put(forLoopRegionStmt, predStmts);
    // Increments and back jumps land right after the back-edge statement; that statement, the loop
    // exit label and both region markers are then scheduled for deletion.
    rtStmtMap.put(loopContLabel, succStmts);
    removeStmts.add(loopExitLabel);
    removeStmts.add(loopContLabel);
    removeStmts.add(forLoopRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /** <pre>
   * Handle atEach region:
   *       startLabel: AtEach_start
   *       <do loop body>
   *       endLabel: AtEach_end
   *   by
   *       iterLocal = distLocal.iterator();
   *       iterStart:   if (iterLocal.hasNext() == 0) GoTo iterEnd;
   *       objectLocal = iterLocal.next();
   *       pointLocal = (Point)objectLocal;
   *       localVar = pointLocal.get(index);
   *       placeLocal = distLocal.get(pointLocal);
   *       regionAsync(placeLocal) async_start
   *       <region body>
   *       regionAsyncExit async_end;
   *       GoTo iterStart;
   *       iterEnd:    nop;
   *
   * </pre>
   */
  protected void handleAtEachRegion(RegionStmt atEachRegionStmt, Body body, Iterator stmtIt,
                                    HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
    // Iterates the points of a dist and runs each iteration as an async region at the place the
    // dist gives for that point; class and method handles come from ActivityClassBuilder instead
    // of Scene lookups.
    AtEachRegionExpr atEachRegion = (AtEachRegionExpr) atEachRegionStmt.getRegionExpr();

    // Generate predecessor statements for atEachRegionStmt
    ArrayList<Stmt> predStmts = new ArrayList<Stmt>();

    // Generate successor statements for regionExitStmt
    ArrayList<Stmt> succStmts = new ArrayList<Stmt>();

    // Helpful SootClass definition
    SootClass hjPointClass = ActivityClassBuilder.v().hjPointClass;
    SootClass javaIterClass = ActivityClassBuilder.v().javaIterClass;
    SootClass javaObjectClass = ActivityClassBuilder.v().javaObjectClass;
    SootClass hjLangPlaceClass = ActivityClassBuilder.v().hjLPlaceClass;

    LocalGenerator lg = new LocalGenerator(body);

    Local iterLocal;
    Local pointLocal;
    Local hasNextLocal;
    Local objectLocal;

    Local distLocal = null;
    Dist dist = atEachRegion.getDist();
    // An AtEach region without a dist aborts with a RuntimeException before anything is recorded
    // for it.
    if (dist == null) throw new RuntimeException("Can't find the dist object for AtEach loop");
    Value distValue = dist.getDistValue();
    // A dist value that is not a Local is first copied into a new hj.lang.dist local, because
    // Jimple invoke receivers must be locals.
    if (distValue instanceof Local) distLocal = (Local) distValue;
    else {
      distLocal = lg.generateLocal(Scene.v().getSootClass("hj.lang.dist").getType());
      predStmts.add(Jimple.v().newAssignStmt(distLocal, distValue));
    }

    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(distLocal,
                                                                      ActivityClassBuilder.v().distIterMethod.makeRef(),
                                                                      Collections.EMPTY_LIST);
    iterLocal = lg.generateLocal(javaIterClass.getType());
    Stmt assignStmt1 = Jimple.v().newAssignStmt(iterLocal, virtualInvoke);
    predStmts.add(assignStmt1);

    InterfaceInvokeExpr interfaceInvoke = Jimple.v().newInterfaceInvokeExpr(iterLocal,
                                                                            ActivityClassBuilder.v().iterHasNextMethod
                                                                                .makeRef(), Collections.EMPTY_LIST);
    hasNextLocal = lg.generateLocal(BooleanType.v());
    assignStmt1 = Jimple.v().newAssignStmt(hasNextLocal, interfaceInvoke);
    predStmts.add(assignStmt1);

    // As in forEach, the back jump targets the hasNext call so it is evaluated again on each pass.
    Stmt loopEntryLabel = assignStmt1;
    Stmt loopExitLabel = Jimple.v().newNopStmt();

    ConditionExpr condExpr = Jimple.v().newEqExpr(hasNextLocal, IntConstant.v(0));
    IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, loopExitLabel);
    predStmts.add(ifStmt);

    interfaceInvoke = Jimple.v().newInterfaceInvokeExpr(iterLocal, ActivityClassBuilder.v().iterNextMethod.makeRef(),
                                                        Collections.EMPTY_LIST);
    objectLocal = lg.generateLocal(javaObjectClass.getType());
    assignStmt1 = Jimple.v().newAssignStmt(objectLocal, interfaceInvoke);
    predStmts.add(assignStmt1);
    // casting object to point
    CastExpr castExpr = Jimple.v().newCastExpr(objectLocal, hjPointClass.getType());
    pointLocal = lg.generateLocal(castExpr.getCastType());
    Stmt castAssign = Jimple.v().newAssignStmt(pointLocal, castExpr);
    predStmts.add(castAssign);

    // Coordinates are read with point.get(int) in local order, index 0 first, the same way
    // generateRegionIterator does.
    List typesList = Collections.singletonList(IntType.v());
    SootMethod pointGetMethod = hjPointClass.getMethod("get", typesList, IntType.v());
    Iterator<Local> localIter = atEachRegion.getLocals().iterator();
    Local domainLocal;
    int dimCount = 0;
    while (localIter.hasNext()) {
      domainLocal = localIter.next();
      List paramList = Collections.singletonList(IntConstant.v(dimCount++));
      assignStmt1 = Jimple.v().newAssignStmt(domainLocal, Jimple.v().newVirtualInvokeExpr(pointLocal, pointGetMethod.makeRef(),
                                                                                          paramList));
      predStmts.add(assignStmt1);
    }
    // dist.get(point) yields the place that owns the current point; it is computed on every
    // iteration and becomes the async's only added place.
    List getParamList = Collections.singletonList(pointLocal);
    virtualInvoke = Jimple.v().newVirtualInvokeExpr(distLocal, ActivityClassBuilder.v().distGetMethod.makeRef(),
                                                    getParamList);
    Local langPlaceLocal = lg.generateLocal(hjLangPlaceClass.getType());
    assignStmt1 = Jimple.v().newAssignStmt(langPlaceLocal, virtualInvoke);
    predStmts.add(assignStmt1);

    // Generate the statements for async regions
    AsyncRegionExpr asyncEntryExpr = HjStmtFactory.newAsyncRegionExpr();
    RegionExit asyncExitExpr = HjStmtFactory.newRegionExitExpr(asyncEntryExpr);
    asyncEntryExpr.setExit(asyncExitExpr);
    asyncExitExpr.setEntry(asyncEntryExpr);
    asyncEntryExpr.setPhasers(atEachRegion.getPhasers());
    // Phasers are copied from the AtEach region, but its places are not; the single per-point
    // place is used instead.
    asyncEntryExpr.addPlace(new Place_c(langPlaceLocal));
    RegionStmt asyncEntryStmt = HjStmtFactory.newRegionStmt(asyncEntryExpr);
    predStmts.add(asyncEntryStmt);

    // Handle statements in region body and retrieve variable regionExitStmt
    RegionExit regionExitExpr = atEachRegion.getExit();
    Stmt regionExitStmt = null;
    Stmt stmt = null;
    // Body scanning and the stop condition mirror forEach, matching this region's exit object by
    // identity.
    do {
      stmt = (Stmt) stmtIt.next();
      if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
          handleForEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
          Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
          if (((LoopRegionExpr) regionExpr).isLabeled()) {
            handleLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else {
            handleIrregularLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          }
        }
      }
    } while (!(stmt instanceof RegionStmt) || (((RegionStmt) stmt).getRegionExpr() != regionExitExpr));
    regionExitStmt = stmt;

    // Generate the exit statements for the regions
    RegionStmt asyncExitStmt = HjStmtFactory.newRegionStmt(asyncExitExpr);
    HjRegionStmt.setConnect(asyncEntryStmt, asyncExitStmt);
    succStmts.add(asyncExitStmt);
    succStmts.add(Jimple.v().newGotoStmt(loopEntryLabel));
    succStmts.add(loopExitLabel);

    // The entry and exit markers are replaced in place by the generated head and tail.
    rtStmtMap.put(atEachRegionStmt, predStmts);
    rtStmtMap.put(regionExitStmt, succStmts);
    removeStmts.add(atEachRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /**
   * <pre>
   * Handle
   *      startLabel:     loop for newLocal_i_1 = initVal to termVal by strideVal
   *      <loop body>
   *      endLabel:          endloop
   * by
   *      int newLocal_i_1 = initVal_1;
   *      if (!(newLocal_i_1 oper termVal)) goto exitLabel;
   *      <loop body>
   *      newLocal_i_1 = newLocal_i_1 + strideVal;   // or - strideVal, per the stride operator
   *      goto if;
   *      exitLabel: endloop;
   *
   * </pre>
   */
  protected void handleLoopRegion(RegionStmt loopRegionStmt, Body body, Iterator stmtIt,
                                  HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
    // The exit marker is taken from getConnect, and the scan below stops at that exact statement
    // instead of matching an exit expression.
    LoopRegionExpr loopRegion = (LoopRegionExpr) loopRegionStmt.getRegionExpr();
    Stmt regionExitStmt = loopRegionStmt.getConnect();

    if (Util.hjVerbose()) {
      G.v().out.println("Handle Loop Region 1: " + body.getMethod());
    }

    // When the loop is not labeled, no loop code is generated and only the two markers are
    // scheduled for removal.
    if (loopRegion.isLabeled()) {
      if (Util.hjVerbose()) {
        G.v().out.println("Handle Loop Regin: " + body.getMethod());
      }
      ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
      ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
      LocalGenerator lg = new LocalGenerator(body);

      // Only the first recorded loop exit and back edge are used.
      Stmt loopExitLabel = loopRegion.getLoopExits().iterator().next();
      Stmt loopContLabel = loopRegion.getBackEdges().iterator().next();
      // When the exit and back edge are the same statement, the exit target becomes the following
      // unit. Otherwise the test would jump to a statement that receives the increment. Only the
      // label itself is removed below.
      Stmt exitTarget = loopExitLabel;
      if (loopExitLabel == loopContLabel) { // exit coincides with the back edge: exit at the following unit
        exitTarget = (Stmt) body.getUnits().getSuccOf(loopContLabel);
      }
      // Only the first local of the region becomes the counter; the domain supplies the initial,
      // terminal and stride values plus the comparison and stride operators.
      LoopDomain domain = loopRegion.getDomains();
      Local iterLocal = loopRegion.getLocals().iterator().next();
      Value initVal = domain.getInitialValue();
      Value termVal = domain.getTerminalValue();
      Value strideVal = domain.getStrideValue();
      // Local bounds and stride are copied into fresh temporaries before the loop, so the test and
      // the increment use the values held at entry even if the body reassigns the original locals;
      // constants are used as they are.
      if (initVal instanceof Local) {
        Local tempLocal = lg.generateLocal(initVal.getType());
        predStmts.add(Jimple.v().newAssignStmt(tempLocal, initVal));
        initVal = tempLocal;
      }
      if (termVal instanceof Local) {
        Local tempLocal = lg.generateLocal(termVal.getType());
        predStmts.add(Jimple.v().newAssignStmt(tempLocal, termVal));
        termVal = tempLocal;
      }
      if (strideVal instanceof Local) {
        Local tempLocal = lg.generateLocal(strideVal.getType());
        predStmts.add(Jimple.v().newAssignStmt(tempLocal, strideVal));
        strideVal = tempLocal;
      }
      // The counter is set to the initial value once, before the test that serves as loop entry.
      predStmts.add(Jimple.v().newAssignStmt(iterLocal, initVal));
      ConditionExpr condExpr;
      // The if leaves the loop, so it carries the negation of the domain operator, which states
      // when the loop keeps running: GT exits on <=, LT on >=, EQ on !=, LE on >, GE on <, NE on
      // ==. With init 0, term 10, LT and stride ADD 1, the body runs for 0 through 9 and the loop
      // exits when the counter reaches 10.
      if (domain.getDomainOper() == Binary.GT) {
        condExpr = Jimple.v().newLeExpr(iterLocal, termVal);
      } else if (domain.getDomainOper() == Binary.LT) {
        condExpr = Jimple.v().newGeExpr(iterLocal, termVal);
      } else if (domain.getDomainOper() == Binary.EQ) {
        condExpr = Jimple.v().newNeExpr(iterLocal, termVal);
      } else if (domain.getDomainOper() == Binary.LE) {
        condExpr = Jimple.v().newGtExpr(iterLocal, termVal);
      } else if (domain.getDomainOper() == Binary.GE) {
        condExpr = Jimple.v().newLtExpr(iterLocal, termVal);
      } else if (domain.getDomainOper() == Binary.NE) {
        condExpr = Jimple.v().newEqExpr(iterLocal, termVal);
      } else {
        // Any other operator aborts before any statement is recorded for this region.
        throw new RuntimeException("Unsupport loop bound operation: " + domain.getDomainOper());
      }
      IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, exitTarget);
      predStmts.add(ifStmt);
      // The back jump targets the test itself; nothing needs recomputing because the bounds sit in
      // fixed temporaries.
      Stmt loopEntryLabel = ifStmt;

      Stmt stmt = null;
      // Nested regions are dispatched as they are met; the scan ends at the exact exit statement
      // connected to this entry.
      do {
        stmt = (Stmt) stmtIt.next();
        if (stmt instanceof RegionStmt) {
          if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
            handleForEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
            handleForLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
            handleAtEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
            Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
            if (((LoopRegionExpr) regionExpr).isLabeled()) {
              handleLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
            } else {
              handleIrregularLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
            }
          }
        }
      } while (stmt != regionExitStmt);
      // The stride is added or subtracted using the captured stride value; any other operator
      // throws, though nested regions in the body have already been recorded by then.
      if (domain.getStrideOper() == Binary.ADD) {
        Stmt assignStmt = Jimple.v().newAssignStmt(iterLocal, Jimple.v().newAddExpr(iterLocal, strideVal));
        succStmts.add(assignStmt);
      } else if (domain.getStrideOper() == Binary.SUB) {
        Stmt assignStmt = Jimple.v().newAssignStmt(iterLocal, Jimple.v().newSubExpr(iterLocal, strideVal));
        succStmts.add(assignStmt);
      } else {
        throw new RuntimeException("Unsupported loop iteration operation: " + domain.getStrideOper());
      }
      succStmts.add(Jimple.v().newGotoStmt(loopEntryLabel));

      // The loop head follows the entry marker, and the increment with its back jump follows the
      // back-edge statement; the back-edge and exit label statements are deleted after insertion.
      rtStmtMap.put(loopRegionStmt, predStmts);
      rtStmtMap.put(loopContLabel, succStmts);
      removeStmts.add(loopContLabel);
      removeStmts.add(loopExitLabel);
    }
    removeStmts.add(loopRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /**
   * <pre>
   * Handle
   *      startLabel:     loop for  newLocal_i_1 = initVal_1, newLocal_i_2 = initVal_2
   *      <region body>
   *
   *  by
   *      <region body>
   *
   * The region entry and exit statements are removed; nested regions in the body are still handled.
   * </pre>
   */
  protected void handleIrregularLoopRegion(RegionStmt loopRegionStmt, Body body, Iterator<Stmt> stmtIt,
                                           HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {

    // The entry marker is scheduled for removal first; no loop control is generated, so the
    // statements between the markers run as they stand.
    removeStmts.add(loopRegionStmt);
    // The connected statement must be a RegionStmt, or the cast fails.
    RegionStmt regionExitStmt = (RegionStmt) loopRegionStmt.getConnect();
    Stmt stmt = null;
    // Consumes the body up to the connected exit, compared by identity, handing nested regions to
    // their handlers so they are still translated.
    do {
      stmt = stmtIt.next();
      if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
          handleForEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
          Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
          if (((LoopRegionExpr) regionExpr).isLabeled()) {
            handleLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else {
            handleIrregularLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          }
        }
      }
    } while (stmt != regionExitStmt);
    // The exit marker is removed only if it carries a RegionExit expression; any other kind aborts
    // with an Error, after the entry has already been scheduled for removal.
    if (regionExitStmt.getRegionExpr() instanceof RegionExit) removeStmts.add(regionExitStmt);
    else throw new Error("Can not find the exit of loop region");
    return;
  }

}

/*
 * Rewrites each qualifying HJ for-each region of a method body into strip-mined, chunked form: an
 * outer for-each runs p over 0..np-1, and the original iteration range is cut into per-p chunks
 * that become sequential for loops. internalTransform rebuilds the region tree and region CFGs and
 * stores post-dominators and local definitions in shared fields. hjFELCTransform then walks the
 * region tree, and for a for-each that passes checkForEachLoop it calls stripMining and then
 * loopChunking. loopChunking splits the body around next operations, may swap a for-each with its
 * single inner for loop, and turns each remaining for-each into a for loop through loopMutation.
 * Exceptions inside a mutated loop are caught by a trap, marked in a boolean flag array when one
 * exists, and pushed to the current activity. Every split updates the Jimple region statements and
 * the RST parent/child lists together.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.ArrayType;
import soot.Body;
import soot.BodyTransformer;
import soot.BooleanType;
import soot.ByteType;
import soot.DoubleType;
import soot.G;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.factory.HjClassFactory;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.CFGNode;
import soot.HjToJimple.util.ForEachNode;
import soot.HjToJimple.util.ForEachNode_c;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.RSTNode;
import soot.IntType;
import soot.Local;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.ArrayRef;
import soot.jimple.BinopExpr;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.ConditionExpr;
import soot.jimple.DoubleConstant;
import soot.jimple.FieldRef;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.NewArrayExpr;
import soot.jimple.NewMultiArrayExpr;
import soot.jimple.Stmt;
import soot.jimple.VirtualInvokeExpr;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.CompleteUnitGraph;
import soot.toolkits.graph.MHGPostDominatorsFinder;
import soot.toolkits.scalar.LocalDefs;
import soot.toolkits.scalar.Pair;
import soot.toolkits.scalar.SimpleLocalDefs;

/**
 * Runs as a Soot body transformer. The two analysis fields at the bottom are overwritten for each
 * body by internalTransform, so an instance handles one body at a time.
 */
public class HjFELCTranslator extends BodyTransformer {
  /**
   * The Global argument is not stored; v() passes null.
   */
  public HjFELCTranslator(Singletons.Global g) {
  }

  /**
   * One instance per Soot context, made again after G is reset (HjSingletons).
   */
  public static HjFELCTranslator v() {
    return HjSingletons.get(HjFELCTranslator.class, () -> new HjFELCTranslator(null));
  }

  /**
   * Order matters here. The region tree is rebuilt before the RCFG is built on its root. The local
   * definitions and post-dominators are computed before any statement is inserted, so they
   * describe the untransformed code that checkForEachLoop inspects.
   */
  @Override
  protected void internalTransform(Body body, String phaseName, Map opts) {
    LocalGenerator lg = new LocalGenerator(body);

    HjRSTTranslator.v().rebuildRST(body, phaseName, null);
    HjRCFGBuilder.v().buildRCFG(Util.getRSTNode(body.getMethod()),  null);

    // CompleteUnitGraph includes exceptional edges, while BriefUnitGraph leaves them out, so
    // post-dominance here ignores exception paths.
    gLocalDefs = new SimpleLocalDefs(new CompleteUnitGraph(body));
    gMHGDominator = new MHGPostDominatorsFinder(new BriefUnitGraph(body));
    hjFELCTransform(Util.getRSTNode(body.getMethod()), body, lg, phaseName, opts);
  }

  /**
   * Pre-order walk of the region tree. A for-each that passes checkForEachLoop is transformed and
   * its subtree is not walked further. Any other node is descended into, so a nested for-each is
   * reached only when no enclosing for-each was transformed.
   */
  protected void hjFELCTransform(RSTNode rootNode, Body body, LocalGenerator lg, String phaseName, Map opts) {
    if (rootNode.isForEachNode()) {
      HjRCFGBuilder.v().buildRCFG(rootNode, body, gMHGDominator, null, false);

      if (checkForEachLoop(rootNode,  ((ForEachRegionExpr)rootNode.getRegionStmt().getRegionExpr()).getLocals(), body, rootNode.getRegionStmt())) {
        // Collected before stripMining, which overwrites the stripped domain's initial value with
        // 0. loopMutation uses these original starts to turn loop indices into zero-based flag
        // indices.
        List<Value> initValues = rootNode.getLoopDomains().collectInitValues();       

        ArrayList<Local> sizeLocals = stripMining(rootNode, body, lg);              
        // stripMining leaves the root with exactly one child, the new inner for-each, so index 0
        // is that node.
        ForEachNode loopNode = (ForEachNode)rootNode.getSubNodes().get(0);
        loopChunking(rootNode, loopNode, body, lg, sizeLocals, null, initValues);
        return;
      }
    }
    Iterator<RSTNode> nodeIter = rootNode.getSubNodes().iterator();
    while (nodeIter.hasNext()) {
      hjFELCTransform(nodeIter.next(), body, lg, phaseName, opts);
    }
  }

  /**
   * Builds a region CFG for every node in the subtree that lacks one, skipping unlabeled for
   * loops; labeled for loops do get one.
   */
  private void buildRCFG(RSTNode rstNode, Body body) {
    if (rstNode.getRCFG() == null) {
      if (!rstNode.isForLoopNode() || rstNode.isLabeledForLoopNode())
        HjRCFGBuilder.v().buildRCFG(rstNode, body, gMHGDominator, null, false);
    }
    Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
    while (nodeIter.hasNext())
      buildRCFG(nodeIter.next(), body);
  }

  /**
   * Allocates a boolean array with one dimension per size local and inserts the allocation before
   * finalLabel, so it runs once ahead of the region it guards. For example, sizeLocals [size, s1]
   * gives new boolean[size][s1]. sizeLocals must hold at least one entry; with exactly one, a
   * plain newarray is used.
   */
  protected Local createExcpFlags(ArrayList<Local> sizeLocals, Body body, LocalGenerator lg, Stmt finalLabel) {
    int numDim = sizeLocals.size();
    Local excpFlagsLocal = null;
    if (numDim > 1) {
      excpFlagsLocal = lg.generateLocal(ArrayType.v(BooleanType.v(), numDim));
      ArrayList valueList = new ArrayList();
      valueList.addAll(sizeLocals);
      NewMultiArrayExpr newMultiArrayExpr = Jimple.v().newNewMultiArrayExpr (ArrayType
          .v(BooleanType.v(), numDim), valueList);
      body.getUnits().insertBefore(Jimple.v().newAssignStmt(excpFlagsLocal, newMultiArrayExpr), finalLabel);
    } else {
      Local sizeLocal = sizeLocals.get(0);
     
      excpFlagsLocal = lg.generateLocal(ArrayType.v(BooleanType.v(), 1));
      NewArrayExpr newArrayExpr = Jimple.v().newNewArrayExpr(BooleanType.v(), sizeLocal);
      body.getUnits().insertBefore(Jimple.v().newAssignStmt(excpFlagsLocal, newArrayExpr), finalLabel);
    }
    return excpFlagsLocal;
  }

  /**
   * Decides whether a for-each whose only child is subNode may be swapped with that for loop. The
   * for loop must contain a next at some depth, and a LoopRegionExpr must also be labeled. Any
   * other region kind raises an exception. The swap is allowed only when none of the loop's init,
   * terminal or stride locals is in defsSet.
   */
  protected boolean interChangable(Set<Local> defsSet, RSTNode subNode) {
    if (!hasNextOperation(subNode, true))
      return false;

    LoopDomain domain = null;
    RegionEntry regionExpr = (RegionEntry)subNode.getRegionStmt().getRegionExpr();
    if (regionExpr instanceof LoopRegionExpr) {
      if (!((LoopRegionExpr)regionExpr).isLabeled())
        return false;
      domain = ((LoopRegionExpr)regionExpr).getDomains();
    } else if (regionExpr instanceof ForLoopRegionExpr)
      domain = ((ForLoopRegionExpr)regionExpr).getDomains();
    else
      throw new RuntimeException("The inter-changed target should be loop");

    ArrayList<Local> localList = new ArrayList();
    domain.collectInitLocals(localList);
    domain.collectTermLocals(localList);
    domain.collectStrideLocals(localList);
    // bounds that the for-each body assigns would change if the loops were swapped
    return Collections.disjoint(localList, defsSet);
  }

  private int count = 0;
  /**
   * Number of chunks stripMining uses when no static int NPFIELD is found. With 1, the outer loop
   * runs p from 0 to 0 and a single chunk covers the whole range.
   */
  public static final int NP = 1;
  /**
   * If loopNode's only child is an interchangeable for loop, moves that for loop outward. In the
   * RST, the for loop replaces loopNode under rootNode (appended at the end of the child list),
   * and loopNode takes over the for loop's children. Returns the for loop when swapped, else
   * loopNode unchanged; callers compare against loopNode to decide whether to mutate.
   */
  protected RSTNode loopInterChange(RSTNode rootNode, RSTNode loopNode, Body body, LocalGenerator lg, ArrayList<Local> sizeLocals, Local excpFlagsLocal, List<Value> initValues) {
    List<RSTNode> subNodes = loopNode.getSubNodes();
    if (subNodes.size() == 1) {
      RSTNode subNode = subNodes.get(0);

      if (subNode.isForLoopNode()) {

        if (interChangable(rootNode.collectDefs(body), subNode)) {   
          rootNode.getSubNodes().remove(loopNode);
          rootNode.getSubNodes().add(subNode);
          loopNode.setParent(subNode);
          subNode.setParent(rootNode);

          loopNode.getSubNodes().clear();
          loopNode.addSubNodes(subNode.getSubNodes());
          subNode.getSubNodes().clear();
          subNode.addSubNode(loopNode);

          RegionStmt forEachRegionEntry = loopNode.getRegionStmt(); 
          RegionStmt forEachRegionExit = (RegionStmt)forEachRegionEntry.getConnect();
          RegionStmt forLoopRegionEntry = subNode.getRegionStmt();
          // The for-each entry moves from before the for loop to just after the for loop's region
          // statement, so the for loop now encloses it.
          body.getUnits().remove(forEachRegionEntry);
          body.getUnits().insertAfter(forEachRegionEntry, forLoopRegionEntry);
         
          body.getUnits().remove(forEachRegionExit);
          // For both loop region kinds, the for-each exit lands directly before the loop's first
          // back-edge label, and the for loop's recorded entry becomes the moved for-each entry.
          if (forLoopRegionEntry.getRegionExpr() instanceof LoopRegionExpr) {
            LoopRegionExpr loopRegionExpr = (LoopRegionExpr)forLoopRegionEntry.getRegionExpr();
            Stmt forLoopContLabel = loopRegionExpr.getBackEdges().get(0);
            Stmt prevLabel = (Stmt)body.getUnits().getPredOf(forLoopContLabel);
            body.getUnits().insertAfter(forEachRegionExit, prevLabel);
            loopRegionExpr.setLoopEntry(forEachRegionEntry);
          } else if (forLoopRegionEntry.getRegionExpr() instanceof ForLoopRegionExpr) {
            ForLoopRegionExpr forLoopRegionExpr = (ForLoopRegionExpr)forLoopRegionEntry.getRegionExpr();
            Stmt forLoopContLabel = forLoopRegionExpr.getBackEdges().get(0);
            Stmt prevLabel = (Stmt)body.getUnits().getPredOf(forLoopContLabel);
            body.getUnits().insertAfter(forEachRegionExit, prevLabel);
            forLoopRegionExpr.setLoopEntry(forEachRegionEntry);
          } else
            throw new RuntimeException("Unknow region label");
          
          // Each int, double or byte local defined in the for loop gets a 0 assignment before the
          // for loop's region statement; locals of other types get none. Byte locals use an
          // IntConstant because Jimple has no byte constant.
          if (subNode.isForLoopNode()) {
            Iterator<Local> localIter = subNode.collectDefs(body).iterator();
            RegionStmt regionStmt = subNode.getRegionStmt();
            while (localIter.hasNext()) {
              Local local = localIter.next();
              if (local.getType() == IntType.v()) {
                body.getUnits().insertBefore(Jimple.v().newAssignStmt(local, IntConstant.v(0)), regionStmt);
              } else if (local.getType() == DoubleType.v()) {
                body.getUnits().insertBefore(Jimple.v().newAssignStmt(local, DoubleConstant.v(0.0d)), regionStmt);
              } else if (local.getType() == ByteType.v()) {
                body.getUnits().insertBefore(Jimple.v().newAssignStmt(local, IntConstant.v(0)), regionStmt);
              }
            }
          }
          // The for loop is treated as the new root, so the for-each now nested in it is split and
          // mutated with the same size locals and flags.
          loopChunking(subNode, loopNode, body, lg, sizeLocals, excpFlagsLocal, initValues);
          return subNode;
        }
      }
    }
    return loopNode;
  }

  /**
   * Post-order walk that prints "] " once per node, children before their parent.
   */
  private void checkAll(RSTNode rootNode) {
    Iterator<RSTNode> nodeIter = rootNode.getSubNodes().iterator();
    while (nodeIter.hasNext()) {
      RSTNode subNode = nodeIter.next();
      checkAll(subNode);
    }
    System.out.print("] ");
  }

  /**
   * Splits loopNode around next operations, then turns each resulting for-each into a for loop,
   * trying an interchange first. With several children, a shared flag array is created before
   * rootNode's region statement unless the caller passed one. A single child is handled without
   * creating flags, so loopMutation then inserts no flag checks when none were passed in.
   */
  protected void loopChunking(RSTNode rootNode, RSTNode loopNode, Body body, LocalGenerator lg, ArrayList<Local> sizeLocals, Local excpFlagsLocal, List<Value> initValues) {     
    loopDist(loopNode, body);

    if (rootNode.getSubNodes().size() > 1) {
      if (excpFlagsLocal == null)
        excpFlagsLocal = createExcpFlags(sizeLocals, body, lg, rootNode.getRegionStmt());

      // Iterates over a copy because loopInterChange and loopMutation remove and add children of
      // rootNode.
      ArrayList<RSTNode> tempList = new ArrayList();
      tempList.addAll(rootNode.getSubNodes());
      Iterator<RSTNode> nodeIter = tempList.iterator();

      while (nodeIter.hasNext()) {
        RSTNode subNode = nodeIter.next();

        if (subNode instanceof ForEachNode) {
          RSTNode icNode = loopInterChange(rootNode, subNode, body, lg, sizeLocals, excpFlagsLocal, initValues);
          if (icNode == subNode)
            loopMutation(subNode, body, lg, excpFlagsLocal, initValues);
        }
      }
    }else {
      // A swapped for-each was already mutated by the chunking of the for loop that now holds it.
      RSTNode icNode = loopInterChange(rootNode, loopNode, body, lg, sizeLocals, excpFlagsLocal, initValues);
      if (icNode == loopNode)
        loopMutation(loopNode, body, lg, excpFlagsLocal, initValues);
    }
  }

  /*
   * This is to do loop stripmining along the first dimension.
   * The return value is the list of size locals, one per dimension
   * of the original loop domain.
   */
  protected ArrayList<Local> stripMining(RSTNode rootNode, Body body, LocalGenerator lg) {
    ArrayList<Local> sizeLocalList = new ArrayList();                                 
    Stmt insertLabel = rootNode.getRegionStmt();

    /**
     * Create a new for-each region which contains only p dimension 
     */
    ForEachRegionExpr forEachRegion = (ForEachRegionExpr)((RegionStmt)insertLabel).getRegionExpr();
    ForEachRegionExpr newForEachRegion = HjStmtFactory.newForEachRegionExpr();
    RegionExit forEachExit = HjStmtFactory.newRegionExitExpr(newForEachRegion);
    newForEachRegion.setExit(forEachExit);
    forEachExit.setEntry(newForEachRegion);
                
    newForEachRegion.setPlaces(forEachRegion.getPlaces());
    newForEachRegion.setPhasers(forEachRegion.getPhasers());
    newForEachRegion.setLocals(forEachRegion.getLocals());
      
    RegionStmt newRegionEntryStmt = HjStmtFactory.newRegionStmt(newForEachRegion);
    RegionStmt newRegionExitStmt = HjStmtFactory.newRegionStmt(forEachExit);
    HjRegionStmt.setConnect(newRegionEntryStmt, newRegionExitStmt);
 
    /**
     * Calculate the new indies (start, end) for the newly generated p-dimension region and
     * update the current loop domain with the new indies (0, np-1).
     */
    LoopDomain loopDomain = forEachRegion.getDomains();
    LoopDomain calDomain = loopDomain;           
    Iterator<LoopDomain> domainIter = null;
    // Descends through first sub-domains until one has an initial value; that dimension is the one
    // stripped. domainIter is left on that domain's siblings so the loop below can size the
    // remaining dimensions. A domain with neither an initial value nor sub-domains raises an
    // Error.
    while (calDomain.getInitialValue() == null) {
      if (calDomain.getSubDomains() == null)
        throw new Error(" " + rootNode);
      domainIter = calDomain.getSubDomains().iterator();
      calDomain = domainIter.next();
    }
     
    Value initVal = calDomain.getInitialValue();
    Value termVal = calDomain.getTerminalValue();
       
    // np comes from a static int field NPFIELD, found in this class or as a public static field of
    // another application class. Without it, np is the constant NP and the outer upper bound is 0.
    // With it, np and np-1 are loaded into locals before the region.
    FieldRef npFieldRef = getFieldRef(body.getMethod().getDeclaringClass(), "NPFIELD", IntType.v());
    Value npVal, endVal; 
    if (npFieldRef == null) { 
      npVal = IntConstant.v(NP);
      endVal = IntConstant.v(0);
    } else {
      npVal = lg.generateLocal("np", IntType.v());
      body.getUnits().insertBefore(Jimple.v().newAssignStmt((Local)npVal, npFieldRef), insertLabel);
      endVal = lg.generateLocal(IntType.v());
      BinopExpr binExpr = Jimple.v().newSubExpr(npVal, IntConstant.v(1));
      body.getUnits().insertBefore(Jimple.v().newAssignStmt((Local)endVal, binExpr), insertLabel);
    }

    /**
     * Create the new index for each-loop along p-dimension 
     */
    Local oldPLocal = forEachRegion.getLocals().get(0);
    Local pLocal = lg.generateLocal(oldPLocal.getName() + "_", IntType.v());
    Local sizeLocal = lg.generateLocal("size", IntType.v());
    Local stepLocal = lg.generateLocal("step", IntType.v());
                    
    // These statements run once, before the outer region: size = term - init + 1 and step = size /
    // np + 1. For example, size 10 and np 4 give step 3, so the four chunks span 12 indices.
    // Without the +1, step would be 2 and cover only 8, despite integer division.
    BinopExpr binExpr = Jimple.v().newSubExpr(termVal, initVal);
    Stmt assignStmt = Jimple.v().newAssignStmt(sizeLocal, binExpr);
    body.getUnits().insertBefore(assignStmt, insertLabel);
    binExpr = Jimple.v().newAddExpr(sizeLocal, IntConstant.v(1));
    assignStmt = Jimple.v().newAssignStmt(sizeLocal, binExpr);
    body.getUnits().insertBefore(assignStmt, insertLabel);
    binExpr = Jimple.v().newDivExpr(sizeLocal, npVal);
    assignStmt = Jimple.v().newAssignStmt(stepLocal, binExpr);
    body.getUnits().insertBefore(assignStmt, insertLabel);
    binExpr = Jimple.v().newAddExpr(stepLocal, IntConstant.v(1));
    assignStmt = Jimple.v().newAssignStmt(stepLocal, binExpr);
    body.getUnits().insertBefore(assignStmt, insertLabel);
                     
    sizeLocalList.add(sizeLocal);
    // Only reached when the stripped domain was found below the top level. Each remaining sibling
    // domain gets its own size = term - init + 1, appended after the stripped size.
    while (domainIter != null && domainIter.hasNext()) {
      Local lSizeLocal = lg.generateLocal(IntType.v());
      LoopDomain lDomain = domainIter.next();
      Value lInitVal = lDomain.getInitialValue();
      Value lTermVal = lDomain.getTerminalValue();
      binExpr = Jimple.v().newSubExpr(lTermVal, lInitVal);
      assignStmt = Jimple.v().newAssignStmt(lSizeLocal, binExpr);
      body.getUnits().insertBefore(assignStmt, insertLabel);
      binExpr = Jimple.v().newAddExpr(lSizeLocal, IntConstant.v(1));
      assignStmt = Jimple.v().newAssignStmt(lSizeLocal, binExpr);
      body.getUnits().insertBefore(assignStmt, insertLabel);
      sizeLocalList.add(lSizeLocal);
    }
                     
    // Inserted after the outer region entry, so these run once per p: start = step * p + init, and
    // end = start + step - 1 clamped to term. With init 0, term 99 and step 26, p = 3 gives start
    // 78 and end 103, which the if lowers to 99; p = 0 gives 0..25.
    Local startLocal = lg.generateLocal("start", IntType.v());
    binExpr = Jimple.v().newMulExpr(stepLocal, pLocal);
    assignStmt = Jimple.v().newAssignStmt(startLocal, binExpr); 
    body.getUnits().insertAfter(assignStmt, insertLabel);
    insertLabel = assignStmt;
    binExpr = Jimple.v().newAddExpr(startLocal, initVal);
    assignStmt = Jimple.v().newAssignStmt(startLocal, binExpr); 
    body.getUnits().insertAfter(assignStmt, insertLabel);
    insertLabel = assignStmt;

    Local endLocal = lg.generateLocal("end", IntType.v());
    binExpr = Jimple.v().newAddExpr(startLocal, stepLocal);
    assignStmt = Jimple.v().newAssignStmt(endLocal, binExpr); 
    body.getUnits().insertAfter(assignStmt, insertLabel);
    insertLabel = assignStmt;
    binExpr = Jimple.v().newSubExpr(endLocal, IntConstant.v(1));
    assignStmt = Jimple.v().newAssignStmt(endLocal, binExpr); 
    body.getUnits().insertAfter(assignStmt, insertLabel);
    insertLabel = assignStmt;
                     
    ConditionExpr condExpr = Jimple.v().newLtExpr(endLocal, termVal);
    Stmt branchLabel = Jimple.v().newNopStmt();
    IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, branchLabel);
    body.getUnits().insertAfter(ifStmt, insertLabel);
    insertLabel = ifStmt;
    assignStmt = Jimple.v().newAssignStmt(endLocal, termVal);
    body.getUnits().insertAfter(assignStmt, insertLabel);
    insertLabel = assignStmt;
    body.getUnits().insertAfter(branchLabel, insertLabel);
    insertLabel = branchLabel;
                    
    /**
     * Update the loop domains
     */
    newForEachRegion.setDomains(loopDomain.clone());
    calDomain.setInitialValue(IntConstant.v(0));
    calDomain.setTerminalValue(endVal);
    calDomain.setStrideValue(IntConstant.v(1));
                     
    // The outer region's locals become pLocal followed by the old locals minus the first. The
    // inner region keeps the list that was set from forEachRegion earlier.
    ArrayList<Local> localList = new ArrayList();
    localList.add(pLocal);
    localList.addAll(forEachRegion.getLocals());
    localList.remove(oldPLocal);
    forEachRegion.setLocals(localList);
                    
    // Phasers indexed by the old first local are re-indexed by pLocal, since the outer region no
    // longer binds that local.
    Iterator<Phaser> phaserIter = forEachRegion.getPhasers().iterator();
    while (phaserIter.hasNext()) {
      Phaser phaser = phaserIter.next();
      if (phaser.isArrayAccess()) {
        if (phaser.getArrayIndex() == oldPLocal)
          phaser.setArrayIndex(pLocal);
      }                         
    }

    /**
     * Update the the loop iteration to increase the stripe
     */ 
    calDomain = newForEachRegion.getDomains();
    // The same first-sub-domain descent as above, applied to the clone, reaches the matching
    // dimension.
    while (calDomain.getInitialValue() == null) {
      calDomain = calDomain.getSubDomains().get(0);
    }
    calDomain.setInitialValue(startLocal);
    calDomain.setTerminalValue(endLocal);
                 
    /**
     * Insert the new region to the FIL
     */
    RegionStmt regionEntryStmt = rootNode.getRegionStmt();
    RegionStmt regionExitStmt = (RegionStmt)regionEntryStmt.getConnect();                                       
    body.getUnits().insertAfter(newRegionEntryStmt, insertLabel);
    body.getUnits().insertBefore(newRegionExitStmt, regionExitStmt);
                          
    /**
     * Update the parent child relationship for the FEC
     */
    ForEachNode innerLoopNode = new ForEachNode_c(newRegionEntryStmt);
    innerLoopNode.addSubNodes(rootNode.getSubNodes());
    rootNode.getSubNodes().clear();
    rootNode.addSubNode(innerLoopNode);
    innerLoopNode.setParent(rootNode);
   
    return sizeLocalList;                 
  }

  /**
   * Distribution driven by the RST child list. Children are grouped in order, and each next node
   * or for loop containing a next is isolated in its own for-each. The group collected so far is
   * closed off just before that node, and the rest continue in a new for-each.
   */
  protected void loopDistribution(RSTNode loopNode, Body body) {
    // Split the for each loop around next operations
    ArrayList<RSTNode> nodeList = new ArrayList();
    ArrayList<RSTNode> tempList = new ArrayList();
    tempList.addAll(loopNode.getSubNodes());
    Iterator<RSTNode> nodeIter = tempList.iterator();

    while (nodeIter.hasNext()) {
      RSTNode subNode = nodeIter.next();
      if (subNode.isNextNode()) {
        Stmt endStmt = subNode.getRegionStmt();
        
        loopNode = splitForEachNode(loopNode, body, loopNode.getRegionStmt(), endStmt, nodeList);
        nodeList.clear();

        // The region after the isolated node starts at the statement following the node's paired
        // exit, or following the node itself when it has none.
        if (((RegionStmt)endStmt).getConnect() != null)
          endStmt = (Stmt)body.getUnits().getSuccOf(((RegionStmt)endStmt).getConnect());
        else
          endStmt = (Stmt)body.getUnits().getSuccOf(endStmt);

        nodeList.add(subNode);
        loopNode = splitForEachNode(loopNode, body, loopNode.getRegionStmt(), endStmt, nodeList);
        nodeList.clear();
      } else if (subNode.isForLoopNode() && hasNextOperation(subNode, true)) {
        RegionStmt endStmt = subNode.getRegionStmt(); 

        loopNode = splitForEachNode(loopNode, body, loopNode.getRegionStmt(), endStmt, nodeList);
        nodeList.clear();
        nodeList.add(subNode);
        endStmt = (RegionStmt)body.getUnits().getSuccOf(endStmt.getConnect());
        loopNode = splitForEachNode(loopNode, body, loopNode.getRegionStmt(), endStmt, nodeList);
        nodeList.clear();
      } else
        nodeList.add(subNode);
    }
  }

  /**
   * Nodes with a next at any depth are distributed along the parent's region CFG, starting at this
   * node's region statement; other nodes use the RST child list. For a node made by stripMining,
   * that CFG was built in hjFELCTransform before the body moved under this node.
   */
  protected void loopDist(RSTNode rstNode, Body body) {
    if (hasNextOperation(rstNode, true)) {
      loopDistribution(rstNode, rstNode.getParent().getRCFG(), rstNode.getRegionStmt(), body, null);
    } else
      loopDistribution(rstNode, body);
  }

  /**
   * Walks the region CFG from loopCFGNode. With endNode null, the walk runs until the node becomes
   * null; otherwise it stops at the node whose statement is endNode's. Returns the node where it
   * stopped.
   */
  protected CFGNode loopDistribution(RSTNode loopNode, CFGNode loopCFGNode, Stmt startStmt, Body body, CFGNode endNode) {
    ArrayList<RSTNode> nodeList = new ArrayList();

    while (((loopCFGNode != endNode) && (endNode == null)) 
        || (loopCFGNode != null && endNode != null && loopCFGNode.getNodeStmt() != endNode.getNodeStmt())) {
      // A next is isolated: the group so far is closed off before it, and the next gets its own
      // for-each ending after its exit, or after itself. The walk then resumes in the for-each
      // holding the rest. A group may be empty, and loopMutation later deletes such a region.
      if (loopCFGNode.isNextNode()) {
        Stmt endStmt = loopCFGNode.getNodeStmt();
        loopNode = splitForEachNode(loopNode, body, startStmt, endStmt, nodeList);
        nodeList.clear();
        startStmt = loopNode.getRegionStmt();

        if (((RegionStmt)endStmt).getConnect() != null)
          endStmt = (Stmt)body.getUnits().getSuccOf(((RegionStmt)endStmt).getConnect());
        else
          endStmt = (Stmt)body.getUnits().getSuccOf(endStmt);   
        nodeList.add(((RegionStmt)loopCFGNode.getNodeStmt()).getRSTNode());

        loopNode = splitForEachNode(loopNode, body, loopNode.getRegionStmt(), endStmt, nodeList);
        nodeList.clear();
        loopCFGNode = loopCFGNode.getOut();
      } else if (loopCFGNode.isForLoopNode() && hasNextOperation(((RegionStmt)loopCFGNode.getNodeStmt()).getRSTNode(), true)) {
        RegionStmt endStmt = (RegionStmt)loopCFGNode.getNodeStmt();
        loopNode = splitForEachNode(loopNode, body, loopNode.getRegionStmt(), endStmt, nodeList);
        nodeList.clear();
        RSTNode tempNode = ((RegionStmt)loopCFGNode.getNodeStmt()).getRSTNode();
        nodeList.add(tempNode);
        endStmt = (RegionStmt)body.getUnits().getSuccOf(endStmt.getConnect());
        loopNode = splitForEachNode(loopNode, body, loopNode.getRegionStmt(), endStmt, nodeList);
        nodeList.clear();
        loopCFGNode = loopCFGNode.getOut();
      } else if (loopCFGNode.isRegionNode()) {
        nodeList.add(((RegionStmt)loopCFGNode.getNodeStmt()).getRSTNode());
        loopCFGNode = loopCFGNode.getOut();
      } else if (loopCFGNode.isBranchNode()) {  
        IfStmt ifStmt = (IfStmt)loopCFGNode.getNodeStmt();
          
        CFGNode mergeNode = loopCFGNode.getMergeNode();        
        // A branch without a merge node is stepped over without any split.
        if (mergeNode == null) {
          loopCFGNode = loopCFGNode.getOut();
          continue;
        }                    

        loopNode = splitNode(loopNode, body, mergeNode.getNodeStmt(), 
            (Stmt)body.getUnits().getPredOf(ifStmt), nodeList, true);
        List<RSTNode> branchRSTList = loopCFGNode.collectRSTNodes(); 
        // The arms' RST nodes leave the reopened for-each; the per-arm regions created below own
        // them.
        loopNode.getSubNodes().removeAll(branchRSTList);

        if (loopCFGNode.getBranchPairs() != null) {
          Iterator<Pair<CFGNode, Pair<Stmt, Stmt>>> branchExecIter= loopCFGNode.getBranchPairs().iterator(); 
          while (branchExecIter.hasNext()) {
            Pair<CFGNode, Pair<Stmt, Stmt>> branchExecPair = branchExecIter.next();  
            CFGNode nextCFGNode = branchExecPair.getO1();
            Pair<Stmt, Stmt> branchPair = branchExecPair.getO2();  

            nodeList.clear();
            loopCFGNode.collectRSTNodes(nextCFGNode, mergeNode, nodeList);      
                 
            RSTNode subLoopNode = splitNode(loopNode, body, 
                branchPair.getO1(), 
                branchPair.getO2(), nodeList, false);
                      
            if (nextCFGNode.getNodeStmt() != mergeNode.getNodeStmt())
              loopDistribution(subLoopNode, nextCFGNode, nextCFGNode.getNodeStmt(), body, mergeNode);                  
          }                    
        }
        loopCFGNode = mergeNode;
      } else if (loopCFGNode.getNumOfIns() > 1)
        loopCFGNode = loopCFGNode.getOut();
    }
    return loopCFGNode;
  }

  /**
   * Splits loopNode at two statements. With needConnect, loopNode's region is closed by a new exit
   * after endStmt and keeps nodeList. A clone region that inherits the old exit starts before
   * startStmt, holds the other children and is returned. Without needConnect, startStmt..endStmt
   * is wrapped in a fresh clone region with its own exit holding nodeList, and loopNode's region
   * is left as is.
   */
  protected RSTNode splitNode(RSTNode loopNode, Body body, Stmt startStmt, Stmt endStmt, List<RSTNode> nodeList, boolean needConnect) {

    if (needConnect) {
      RegionStmt regionEntryStmt = loopNode.getRegionStmt();
      RegionStmt regionExitStmt = (RegionStmt)regionEntryStmt.getConnect();
      ForEachRegionExpr forEachRegion = (ForEachRegionExpr)regionEntryStmt.getRegionExpr();
      RegionExit forEachExit = forEachRegion.getExit(); 

      RegionExit newForEachExit = HjStmtFactory.newRegionExitExpr(forEachRegion);
      forEachRegion.setExit(newForEachExit);
      newForEachExit.setEntry(forEachRegion);
      RegionStmt newRegionExitStmt = HjStmtFactory.newRegionStmt(newForEachExit);
      HjRegionStmt.setConnect(regionEntryStmt, newRegionExitStmt);
      ForEachRegionExpr newForEachRegion = (ForEachRegionExpr)forEachRegion.clone();
      newForEachRegion.setExit(forEachExit);
      forEachExit.setEntry(newForEachRegion);

      RegionStmt newRegionEntryStmt = HjStmtFactory.newRegionStmt(newForEachRegion);
      HjRegionStmt.setConnect(newRegionEntryStmt, regionExitStmt);

      Stmt predStmt = (Stmt)body.getUnits().getPredOf(startStmt);
      if (predStmt == regionExitStmt)
        startStmt = predStmt;
      
      body.getUnits().insertAfter(newRegionExitStmt, endStmt);      
      body.getUnits().insertBefore(newRegionEntryStmt, startStmt);

      RSTNode distNode = new ForEachNode_c(newRegionEntryStmt, loopNode.getParent());
      distNode.addSubNodes(loopNode.getSubNodes());
      distNode.getSubNodes().removeAll(nodeList);

      loopNode.getSubNodes().clear();
      loopNode.addSubNodes(nodeList);
      loopNode = distNode;
    } else {
      RegionStmt regionEntryStmt = loopNode.getRegionStmt();
      ForEachRegionExpr forEachRegion = (ForEachRegionExpr)regionEntryStmt.getRegionExpr();     
      ForEachRegionExpr newForEachRegion = (ForEachRegionExpr)forEachRegion.clone();
      RegionExit newForEachExit = HjStmtFactory.newRegionExitExpr(newForEachRegion);                           
      newForEachRegion.setExit(newForEachExit);
      newForEachExit.setEntry(newForEachRegion);

      RegionStmt newRegionEntryStmt = HjStmtFactory.newRegionStmt(newForEachRegion);
      RegionStmt newRegionExitStmt = HjStmtFactory.newRegionStmt(newForEachExit);
      HjRegionStmt.setConnect(newRegionEntryStmt, newRegionExitStmt);

      body.getUnits().insertBefore(newRegionEntryStmt, startStmt);      
      body.getUnits().insertAfter(newRegionExitStmt, endStmt);

      RSTNode distNode = new ForEachNode_c(newRegionEntryStmt, loopNode.getParent());
      distNode.addSubNodes(nodeList);
      loopNode = distNode;
    }
    return loopNode;
  }

  /**
   * Splits loopNode's region at endStmt unless endStmt is already its exit. The old region gets a
   * new exit just before endStmt and keeps nodeList as children. A clone region entered right
   * after that exit, still before endStmt, inherits the old exit and the remaining children, and
   * its node is returned.
   */
  protected RSTNode splitForEachNode(RSTNode loopNode, Body body, Stmt startStmt, Stmt endStmt, ArrayList<RSTNode> nodeList) {
    if (endStmt != loopNode.getRegionStmt().getConnect()) {
      RegionStmt regionEntryStmt = loopNode.getRegionStmt();
      RegionStmt regionExitStmt = (RegionStmt)regionEntryStmt.getConnect();
      ForEachRegionExpr forEachRegion = (ForEachRegionExpr)regionEntryStmt.getRegionExpr();
      RegionExit forEachExit = forEachRegion.getExit();
      // The old exit expression is handed to the clone, so each region keeps a matched entry and
      // exit pair.
      RegionExit newForEachExit = HjStmtFactory.newRegionExitExpr(forEachRegion);
      forEachRegion.setExit(newForEachExit);
      newForEachExit.setEntry(forEachRegion);
      RegionStmt newRegionExitStmt = HjStmtFactory.newRegionStmt(newForEachExit);
      HjRegionStmt.setConnect(regionEntryStmt, newRegionExitStmt);
      ForEachRegionExpr newForEachRegion = (ForEachRegionExpr)forEachRegion.clone();
      newForEachRegion.setExit(forEachExit);
      forEachExit.setEntry(newForEachRegion);

      RegionStmt newRegionEntryStmt = HjStmtFactory.newRegionStmt(newForEachRegion);
      HjRegionStmt.setConnect(newRegionEntryStmt, regionExitStmt);

      body.getUnits().insertBefore(newRegionExitStmt, endStmt);
      body.getUnits().insertBefore(newRegionEntryStmt, endStmt);

      RSTNode distNode = new ForEachNode_c(newRegionEntryStmt, loopNode.getParent());
      distNode.addSubNodes(loopNode.getSubNodes());
      distNode.getSubNodes().removeAll(nodeList);

      loopNode.getSubNodes().clear();
      loopNode.addSubNodes(nodeList);
      loopNode = distNode;
    }
    return loopNode;
  }
  
  /**
   * Same steps as splitForEachNode.
   */
  protected RSTNode splitForEachNode_(RSTNode loopNode, Body body, Stmt startStmt, Stmt endStmt, ArrayList<RSTNode> nodeList) {
    if (endStmt != loopNode.getRegionStmt().getConnect()) {
      RegionStmt regionEntryStmt = loopNode.getRegionStmt();
      RegionStmt regionExitStmt = (RegionStmt)regionEntryStmt.getConnect();
      ForEachRegionExpr forEachRegion = (ForEachRegionExpr)regionEntryStmt.getRegionExpr();
      RegionExit forEachExit = forEachRegion.getExit();
      RegionExit newForEachExit = HjStmtFactory.newRegionExitExpr(forEachRegion);
      forEachRegion.setExit(newForEachExit);
      newForEachExit.setEntry(forEachRegion);
      RegionStmt newRegionExitStmt = HjStmtFactory.newRegionStmt(newForEachExit);
      HjRegionStmt.setConnect(regionEntryStmt, newRegionExitStmt);
      ForEachRegionExpr newForEachRegion = (ForEachRegionExpr)forEachRegion.clone();
      newForEachRegion.setExit(forEachExit);
      forEachExit.setEntry(newForEachRegion);

      RegionStmt newRegionEntryStmt = HjStmtFactory.newRegionStmt(newForEachRegion);
      HjRegionStmt.setConnect(newRegionEntryStmt, regionExitStmt);

      body.getUnits().insertBefore(newRegionExitStmt, endStmt);
      body.getUnits().insertBefore(newRegionEntryStmt, endStmt);

      RSTNode distNode = new ForEachNode_c(newRegionEntryStmt, loopNode.getParent());
      distNode.addSubNodes(loopNode.getSubNodes());
      distNode.getSubNodes().removeAll(nodeList);

      loopNode.getSubNodes().clear();
      loopNode.addSubNodes(nodeList);
      loopNode = distNode;
    }
    return loopNode;
  }

  /**
   * Turns a for-each region into a sequential for loop wrapped in a catch-all handler. An empty
   * region is deleted, and a region whose only child is a next is dissolved, with the next
   * appended to the parent. Otherwise the entry's expression becomes a ForLoopRegionExpr that
   * shares the exit, phasers, places, domains and locals, and labels, an optional flag check, a
   * handler and a trap are added.
   */
  protected void loopMutation(RSTNode loopNode, Body body, LocalGenerator lg, Local excpFlagsLocal, List<Value> initValues) {

    RegionStmt regionEntryStmt = loopNode.getRegionStmt();
    RegionStmt regionExitStmt = (RegionStmt)regionEntryStmt.getConnect();

    Stmt entryStmt = (Stmt)body.getUnits().getSuccOf(regionEntryStmt);

    if (entryStmt == regionExitStmt) {
      RSTNode parentNode = loopNode.getParent();
      parentNode.getSubNodes().remove(loopNode);
      body.getUnits().remove(regionEntryStmt);
      body.getUnits().remove(regionExitStmt);
      return;
    }

    if (loopNode.getSubNodes().size() == 1) {
      RSTNode subNode = loopNode.getSubNodes().get(0);
      if (subNode.isNextNode()) {
        RSTNode parentNode = loopNode.getParent();
        parentNode.getSubNodes().remove(loopNode);
        parentNode.addSubNode(subNode);
        subNode.setParent(parentNode);
        body.getUnits().remove(regionEntryStmt);
        body.getUnits().remove(regionExitStmt);
        return;
      }
    }

    /**
     * Update the FOrEachRegion to forLoopRegion
     */
    ForEachRegionExpr forEachRegion = (ForEachRegionExpr)loopNode.getRegionStmt().getRegionExpr();
    ForLoopRegionExpr forLoopRegion = HjStmtFactory.newForLoopRegionExpr();
    RegionExit regionExit = forEachRegion.getExit();
    forLoopRegion.setExit(regionExit);
    regionExit.setEntry(forLoopRegion);
    forLoopRegion.setPhasers(forEachRegion.getPhasers());
    forLoopRegion.setPlaces(forEachRegion.getPlaces());
    forLoopRegion.setDomains(forEachRegion.getDomains());
    forLoopRegion.setLocals(forEachRegion.getLocals());

    regionEntryStmt.getRegionExprBox().setValue(forLoopRegion);

    /**
     * Create the continue label for the try-catch structure
     */
    Stmt contLabel = HjStmtFactory.newRegionStmt(HjStmtFactory.newNopRegionExpr("mutate for loop cont "));     
    // contLabel and exitLabel both go just before the region exit, cont first. contLabel becomes
    // the back edge and is the target of both the skip check and the handler's fall-through.
    body.getUnits().insertBefore(contLabel, regionExitStmt);

    /**
     * Create the exit label of the mutated for loop
     */
    Stmt exitLabel = HjStmtFactory.newRegionStmt(HjStmtFactory.newNopRegionExpr("mutate for loop exit"));
    body.getUnits().insertBefore(exitLabel, regionExitStmt);
    forLoopRegion.addLoopExit(exitLabel);

    /**
     * Insert the if-statement to check where the exception occurs or not 
     */
    if (excpFlagsLocal != null) {        
      Local flagIndexLocal = lg.generateLocal(IntType.v());
      Local currentIndexLocal = forLoopRegion.getLocals().get(0);
      Value initValue = initValues.get(0);
  
      BinopExpr binExpr = Jimple.v().newSubExpr(currentIndexLocal, initValue);
      Stmt initStmt = Jimple.v().newAssignStmt(flagIndexLocal, binExpr);
      body.getUnits().insertAfter(initStmt, regionEntryStmt);

      Local excpFlagLocal = lg.generateLocal(BooleanType.v());
      ArrayRef excpFlagsRef = Jimple.v().newArrayRef(excpFlagsLocal, flagIndexLocal);
      Stmt assignStmt = Jimple.v().newAssignStmt(excpFlagLocal, excpFlagsRef);
      body.getUnits().insertAfter(assignStmt, initStmt); 

      ConditionExpr condExpr = Jimple.v().newEqExpr(excpFlagLocal, IntConstant.v(1));
      IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, contLabel);
      body.getUnits().insertAfter(ifStmt, assignStmt);
    }

    /**
     * Create the catch label
     */
    CaughtExceptionRef exceptRef = Jimple.v().newCaughtExceptionRef();
    SootClass hjThrowableClass = Scene.v().getSootClass("java.lang.Throwable");
    Local exceptLocal = lg.generateLocal(hjThrowableClass.getType());
    Stmt catchLabel = Jimple.v().newIdentityStmt(exceptLocal, exceptRef);
    body.getUnits().insertBefore(catchLabel, contLabel);
    // Marks the failing iteration's flag, using the same index - start computation as the check.
    if (excpFlagsLocal != null) {        
      Local flagIndexLocal = lg.generateLocal(IntType.v());
      Local currentIndexLocal = forLoopRegion.getLocals().get(0);
      Value initValue = initValues.get(0);
  
      BinopExpr binExpr = Jimple.v().newSubExpr(currentIndexLocal, initValue);
      body.getUnits().insertBefore(Jimple.v().newAssignStmt(flagIndexLocal, binExpr), contLabel);

      ArrayRef excpFlagsRef = Jimple.v().newArrayRef(excpFlagsLocal, flagIndexLocal);
      body.getUnits().insertBefore(Jimple.v().newAssignStmt(excpFlagsRef, IntConstant.v(1)), contLabel);
    }

    /**
     * Generate the statement to push exception in wsActivity 
     */ 
    Local langActivityLocal = lg.generateLocal(HjClassFactory.hjLangActivity().getType());
    Local activityLocal = lg.generateLocal(HjClassFactory.hjWshActivity().getType());
    Stmt assignStmtLang = HjStmtFactory.getCurrentActivity_HjLangActivity(langActivityLocal);
    body.getUnits().insertBefore(assignStmtLang, contLabel);

    Stmt assignStmt = HjStmtFactory.assignLangActivityToActivityWsh(activityLocal,langActivityLocal);
    body.getUnits().insertBefore(assignStmt, contLabel);

    ArrayList pushExpParamList = new ArrayList();
    pushExpParamList.add(exceptLocal);

    ArrayList inputParamTypes = new ArrayList();
    inputParamTypes.add(hjThrowableClass.getType());

    SootMethod pushExceptionMethod = HjClassFactory.hjWshActivity().getMethod ("pushException", inputParamTypes, VoidType.v());
    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, 
        pushExceptionMethod.makeRef(), pushExpParamList);
    Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
    body.getUnits().insertBefore(invokeStmt, contLabel);

    // Insert a goto stmt to jump to the continue label
    body.getUnits().insertBefore(Jimple.v().newGotoStmt(contLabel), catchLabel);

    forLoopRegion.addBackEdge(contLabel);

    // Generate a trap to catch the exception
    Stmt entryLabel = (Stmt)body.getUnits().getSuccOf(regionEntryStmt);
    body.getTraps().add(Jimple.v().newTrap(hjThrowableClass, entryLabel, catchLabel, catchLabel));
  }

  /**
   * Decides whether a for-each can be chunked. A next that does not post-dominate the region entry
   * requires invariantCondition to hold. A direct child then rejects the loop if it is a method
   * node with a next at any depth, an at-each node, or an unlabeled for loop with a next as a
   * direct child. Labeled for loops with such a next are checked recursively, and iterLocals and
   * regionStmt are only passed along.
   */
  protected boolean checkForEachLoop(RSTNode loopNode, List<Local> iterLocals, Body body, Stmt regionStmt) {
    if (hasConditionalNext(loopNode, loopNode))
      if (!invariantCondition(loopNode, loopNode, body))
        return false;
    

    Iterator<RSTNode> nodeIter = loopNode.getSubNodes().iterator();
    while (nodeIter.hasNext()) {
      RSTNode subNode = nodeIter.next();
      if (subNode.isMethodNode() && hasNextOperation(subNode, true))
        return false;
      else if (subNode.isForLoopNode()) {
        if (hasNextOperation(subNode, false)) {
          if (subNode.isLabeledForLoopNode()) {
            if (!checkForEachLoop(subNode, iterLocals, body, regionStmt))
              return false;
          } else
            return false;
        }
      } else if (subNode.isAtEachNode())
        return false;
    }
    return true;
  }

  /**
   * Depth-first search for a next node; with checkSubNode false, only direct children are checked.
   * A node without children yields false.
   */
  protected boolean hasNextOperation(RSTNode loopNode, boolean checkSubNode) {
    Iterator<RSTNode> nodeIter = loopNode.getSubNodes().iterator();

    while (nodeIter.hasNext()) {
      RSTNode subNode = nodeIter.next();
      if (subNode.isNextNode())
        return true;
      else if (checkSubNode) {
        if (hasNextOperation(subNode, checkSubNode))
          return true;
      }
    }
    return false;
  }

  /**
   * For a for loop, passes each local used in its domain to checkDef and returns true on the first
   * hit. checkDef as written returns false for every input, so this returns false; non-loop nodes
   * also yield false.
   */
  protected boolean hasDomainLocals(RSTNode loopNode, List<Local> locals, Body body, Stmt upperStmt) {
    if (loopNode.isForLoopNode()) {
      Stmt lowerStmt = loopNode.getRegionStmt().getConnect();
      Set<Local> localsSet = new HashSet();
      localsSet.addAll(locals);

      Iterator valueIter;
      RegionEntry regionExpr = (RegionEntry)loopNode.getRegionStmt().getRegionExpr();
      if (regionExpr instanceof ForLoopRegionExpr)
        valueIter = ((ForLoopRegionExpr)regionExpr).getDomains().getUseBoxes().iterator();
      else
        valueIter = ((LoopRegionExpr)regionExpr).getDomains().getUseBoxes().iterator();
      
      while (valueIter.hasNext()) {
        Value value = ((HjValueBox)valueIter.next()).getValue();
        if (value instanceof Local)
          if (checkDef((Local)value, localsSet, lowerStmt, upperStmt))
            return true;
      }          
    }
    return false;
  }

  /**
   * A next is conditional when it does not post-dominate the root's region statement, that is,
   * when some path from the root's entry to the method exit skips it. Searches the subtree and
   * returns true at the first such next.
   */
  protected boolean hasConditionalNext(RSTNode rootNode, RSTNode checkNode) {
    if (checkNode.isNextNode())
      return !gMHGDominator.isDominatedBy(rootNode.getRegionStmt(), checkNode.getRegionStmt());
    else {
      Iterator<RSTNode> nodeIter = checkNode.getSubNodes().iterator();
      while (nodeIter.hasNext()) {
        if (hasConditionalNext(rootNode, nodeIter.next()))
          return true;
      }
    }
    return false;
  }

  /**
   * True when hasLocalCondition finds nothing on this node's region CFG and, recursively, on every
   * child's.
   */
  protected boolean invariantCondition(RSTNode rootNode, RSTNode loopNode, Body body) {
    if (hasLocalCondition(loopNode.getRCFG(), rootNode, body))
      return false;
    Iterator<RSTNode> nodeIter = loopNode.getSubNodes().iterator();
    while (nodeIter.hasNext()) {
      if (!invariantCondition(rootNode, nodeIter.next(), body))
        return false;
    }
    return true;
  }

  /**
   * Follows every successor path of the region CFG. True is returned only when a recursive call on
   * a successor returns true, and each path ends at a null node or one without successors, which
   * return false.
   */
  protected boolean hasLocalCondition(CFGNode rcfgNode, RSTNode loopNode, Body body) {
    if (rcfgNode == null || rcfgNode.getNumOfOuts() <= 0)
      return false;

    if (rcfgNode.getNumOfOuts() > 1) {
      Iterator<CFGNode> outIter = rcfgNode.getOuts().iterator();
      while (outIter.hasNext()) {
        if (hasLocalCondition(outIter.next(), loopNode, body))
          return true;
      }
    } else {
      if (hasLocalCondition(rcfgNode.getOut(), loopNode, body))
        return true;
    }
    return false;        
  }

  protected boolean checkDef(Local local, Set<Local> locals, Stmt lowerStmt, Stmt upperStmt) {
    return false;
  }

  /**
   * Looks up a static field by name and type, first in currentClass, then as a public static field
   * of the other application classes in Scene order. Returns the first match or null, and treats
   * an exception from getField as an absent field.
   */
  protected FieldRef getFieldRef(SootClass currentClass, String fieldName, Type fieldType) {
    SootField field = null;
    try {
      field = currentClass.getField(fieldName, fieldType);
    } catch (Exception e) {}
    if (field != null && field.isStatic())
      return Jimple.v().newStaticFieldRef(field.makeRef());

    Iterator classIter = Scene.v().getApplicationClasses().iterator();

    while (classIter.hasNext()) {
      SootClass sc = (SootClass)classIter.next();
      if (sc == currentClass)
        continue;
      try {
        field = sc.getField(fieldName, fieldType);
      } catch (Exception e) {}
      if (field != null && field.isStatic() && field.isPublic())
        return Jimple.v().newStaticFieldRef(field.makeRef());
    }
    return null;
  }

  /**
   * True if any local in localList is in defsSet; an empty list gives false.
   */
  protected boolean containsLocal(Set<Local> defsSet, List<Local> localList) {
    Iterator<Local> localIter = localList.iterator();
    while (localIter.hasNext()) {
      if (defsSet.contains(localIter.next()))
        return true;
    }
    return false;
  }

  /**
   * Set per body in internalTransform. gMHGDominator is read by hasConditionalNext and the RCFG
   * builder calls; it is computed before any insertion, so statements added later are not in it.
   */
  protected LocalDefs gLocalDefs;
  protected MHGPostDominatorsFinder gMHGDominator;

}

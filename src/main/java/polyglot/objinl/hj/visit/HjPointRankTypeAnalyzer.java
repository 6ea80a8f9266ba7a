/*
 * Infers the rank (number of dimensions) of HJ point, region, distribution and array variables and
 * records it in static hashtables that every job shares. On entering a for loop over a point it
 * resolves the rank of the loop domain through findRegionRank and creates one int variable per
 * coordinate of the point. On leaving declarations, assignments and calls, assignHelper passes
 * facts from the right-hand side or from actual arguments to the assigned variable or to the
 * callee's formals; a point-indexed array access gives the array the point's rank. Most facts are
 * stored only when their key is absent and most set rerun; leaving the SourceFile root then lets
 * runAllJobsPass re-attempt this analysis on the other jobs until a round adds nothing.
 */
package polyglot.objinl.hj.visit;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import polyglot.ast.Assign;
import polyglot.ast.Binary;
import polyglot.ast.Call;
import polyglot.ast.Expr;
import polyglot.ast.Field;
import polyglot.ast.FieldDecl;
import polyglot.ast.Formal;
import polyglot.ast.Id;
import polyglot.ast.IntLit;
import polyglot.ast.Local;
import polyglot.ast.LocalDecl;
import polyglot.ast.Node;
import polyglot.ast.Receiver;
import polyglot.ast.SourceFile;
import polyglot.ast.TypeNode;
import polyglot.ext.hj.ExtensionInfo;
import polyglot.ext.hj.ast.ArrayConstructor;
import polyglot.ext.hj.ast.ConstantDistMaker;
import polyglot.ext.hj.ast.ForLoop;
import polyglot.ext.hj.ast.HjArrayAccess1;
import polyglot.ext.hj.ast.HjCall_c;
import polyglot.ext.hj.ast.HjFormal;
import polyglot.ext.hj.ast.HjNodeFactory;
import polyglot.ext.hj.ast.Range;
import polyglot.ext.hj.ast.Range_c;
import polyglot.ext.hj.ast.RectRegionMaker;
import polyglot.ext.hj.types.HjTypeSystem;
import polyglot.frontend.Job;
import polyglot.frontend.goals.Goal;
import polyglot.objinl.util.TreeUtils;
import polyglot.types.FieldInstance;
import polyglot.types.LocalInstance;
import polyglot.types.VarInstance;
import polyglot.visit.NodeVisitor;

public class HjPointRankTypeAnalyzer extends NodeVisitor {
	
	HjTypeSystem ts;
	HjNodeFactory nf;
	Job job;
	/**
	 * All jobs of the compilation; runAllJobsPass walks this collection and re-attempts the
	 * analysis on each job except job.
	 */
	Collection jobs;
	ExtensionInfo.HjScheduler sched;
	
	/**
	 * Point variable to rank, filled either from a loop domain's region in findRegionRank or from
	 * an assigned point expression in assignHelper.
	 */
	public static Hashtable<VarInstance, Integer> pointToRankMap = 
			new Hashtable<VarInstance, Integer>();
	
	//TODO: Currently maintained for only arrays accessed using Points.
	public static Hashtable<VarInstance, Integer> arrayToRankMap = 
			new Hashtable<VarInstance, Integer>();
	
	//TODO: Keyed on the point rank.
	public static Hashtable<Integer, HjCall_c> pointConstrMap =
			new Hashtable<Integer, HjCall_c>();
	
	/**
	 * Region variable to one Range per dimension, so the list size is the region's rank; the
	 * bounds are expressions over the region variable itself, not literal bounds.
	 */
	public static Hashtable<VarInstance, LinkedList<Range>> regionToRangesMap =
			new Hashtable<VarInstance, LinkedList<Range>>();
	
	/**
	 * Distribution variable to the region variable it was built over; findRegionRank follows this
	 * link to reach a rank.
	 */
	public static Hashtable<VarInstance, VarInstance> distToRegionMap =
			new Hashtable<VarInstance, VarInstance>();
	
	/**
	 * Array variable to the region variable of the distribution given in its ArrayConstructor.
	 */
	public static Hashtable<VarInstance, VarInstance> arrayToRegionMap =
			new Hashtable<VarInstance, VarInstance>();
	
	/**
	 * Point variable to the int variable instances for its coordinates, one per dimension, so the
	 * array length equals the point's rank.
	 */
	public static Hashtable<VarInstance, VarInstance[]> pointToIndicesMap =
			new Hashtable<VarInstance, VarInstance[]>();
	
	/**
	 * Set when a new fact is stored; runAllJobsPass repeats its round over the other jobs while
	 * this is true.
	 */
	public static boolean rerun = false;
	/**
	 * Static, so the fixpoint loop in runAllJobsPass starts only once, although every job's
	 * visitor leaves a SourceFile.
	 */
	public static boolean ranAllJobs = false;

	public HjPointRankTypeAnalyzer(Job job, HjTypeSystem ts, HjNodeFactory nf,
			Collection jobs, ExtensionInfo.HjScheduler sched) {
		this.ts = ts;
		this.nf = nf;
		this.job = job;
		this.jobs = jobs;
		this.sched = sched;
	}

	@Override
	public NodeVisitor enter(Node n) {
		// Only loops whose formal is a point are handled, and the point's rank comes from the loop
		// domain.
		if(n instanceof ForLoop) {
			ForLoop hjLoop = (ForLoop) n;
			
			Formal formal = hjLoop.formal();
			
			if(ts.isPoint(formal.declType())) {
				Expr domain = hjLoop.domain();
				
				VarInstance pointInst = TreeUtils.getVarInstance(formal);
				VarInstance regInst = TreeUtils.getVarInstance(domain);
				
				// Passing the point as definedInst also records its rank in pointToRankMap when
				// the domain is a region variable with known ranges.
				Integer regionNumDims = findRegionRank(pointInst, regInst, domain, ts);
				
				if (formal instanceof HjFormal) {
					HjFormal hjFormal = (HjFormal) formal;
					LocalInstance[] locInstances = 
						hjFormal.localInstances();
					VarInstance[] inlPoint = pointToIndicesMap.get(hjFormal.localInstance());
					// Three cases: no coordinates declared and none recorded, so create
					// regionNumDims of them if the rank is known; coordinates declared but not
					// recorded, so record them; already recorded, so keep them. E.g. a rank-2
					// domain with no declared coordinates yields two instances from
					// createInlinedIndices.
					if(locInstances.length == 0 && inlPoint == null){
						if (regionNumDims != null) {
							locInstances = HjPointForLoopConverter.createInlinedIndices(regionNumDims,
									((HjFormal)formal).localInstance(), ts);
							pointToIndicesMap.put(hjFormal.localInstance(), locInstances);
						}
					}else if(inlPoint == null) {
						pointToIndicesMap.put(hjFormal.localInstance(), locInstances);
					}
				}
			}
			
		}
		return this;
	}
	
	
	@Override
	public Node leave(Node old, Node n, NodeVisitor v) {
		
		// The SourceFile is the root and is left last, so this job's facts are already in the maps
		// when the other jobs are re-attempted.
		if(n instanceof SourceFile) {
			runAllJobsPass();
		}
		
		if(n instanceof LocalDecl){
			LocalDecl ld = (LocalDecl) n;
			VarInstance leftInst = ld.localInstance();
			if(ld.init() != null){
				// A declaration with an initializer is treated as an assignment; one without an
				// initializer records nothing.
				assignHelper(leftInst, ld.init());
			}
			return n;
		}
		
		if(n instanceof FieldDecl) {
			FieldDecl fd = (FieldDecl) n;
			VarInstance leftInst = fd.fieldInstance();
			if(fd.init() != null) {
				assignHelper(leftInst, fd.init());
			}
			return n;
		}
		
		if(n instanceof Assign) {
			Assign assign = (Assign) n;
			Expr left = assign.left();
			Expr right = assign.right();
			// assignHelper ignores a null leftInst, so targets that yield no variable instance are
			// skipped.
			VarInstance leftInst = TreeUtils.getVarInstance(left);
			assignHelper(leftInst, right);
			return n;
		}
		
		//TODO: Test if this takes care of list assignment case.
		if(n instanceof polyglot.ast.Call) {
			polyglot.ast.Call c = (polyglot.ast.Call) n;
			// Records the call first if it is a point factory call, before its arguments are bound
			// to formals.
			storeIfPointConstr(c);
			Iterator<Expr> actArgsIt = c.arguments().iterator();
			// Null when HjProcToFormalsMapper has not mapped the callee; the arguments are then
			// not propagated.
			LinkedList<LocalInstance> formals = 
					HjProcToFormalsMapper.procToProcFormalsTable.get(c.methodInstance());
			
			if(formals != null){
				Iterator<LocalInstance> formalsIt = formals.iterator();
				
				// Actuals pair with formals by position and pairing stops at the shorter list;
				// each pair is handled like an assignment of the argument to the formal.
				while(actArgsIt.hasNext() && formalsIt.hasNext()) {
					Expr currArg = actArgsIt.next();
					LocalInstance currFormal = formalsIt.next();
					assignHelper(currFormal, currArg);
				}
			}
			return n;
		}
		
		if(n instanceof HjArrayAccess1) {
			hjArrayAccessHelper((HjArrayAccess1) n);
		}
		
		return n;
	}
	
	/**
	 * Keeps the first point factory call seen for each argument count, e.g. a three-argument call
	 * under key 3; later calls with the same count are ignored.
	 */
	private void storeIfPointConstr(polyglot.ast.Call c) {
		
		if(c instanceof HjCall_c && hjPointConstr((HjCall_c) c, ts)){
			Integer rank = new Integer(c.arguments().size());
			if(pointConstrMap.get(rank) == null) {
					pointConstrMap.put(rank, (HjCall_c)c);
			}
		}
		return;
	}	
	
	/**
	 * True only for a call named point whose target is a field named factory on a type the type
	 * system treats as a point; the region and constant-distribution checks below have the same
	 * shape.
	 */
	public static boolean hjPointConstr(HjCall_c c, HjTypeSystem ts){
		if(c.name().equals("point")) {
			Receiver rec =  c.target();
			if(rec instanceof Field){
				Field fd = (Field) rec;
				if(fd.name().equals("factory")){
					if(fd.target() instanceof TypeNode){
						TypeNode tn = (TypeNode)fd.target();
						if(ts.isPoint(tn.type())){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public static boolean hjRectRegionConstr(HjCall_c c, HjTypeSystem ts){
		if(c.name().equals("region")) {
			Receiver rec =  c.target();
			if(rec instanceof Field){
				Field fd = (Field) rec;
				if(fd.name().equals("factory")){
					if(fd.target() instanceof TypeNode){
						TypeNode tn = (TypeNode)fd.target();
						if(ts.isRegion(tn.type())){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	//TODO: Test the boundary conditions.
	public static boolean hjConstDistConstr(HjCall_c c, HjTypeSystem ts){
		if(c.name().equals("constant")) {
			Receiver rec =  c.target();
			if(rec instanceof Field){
				Field fd = (Field) rec;
				if(fd.name().equals("factory")){
					if(fd.target() instanceof TypeNode){
						TypeNode tn = (TypeNode)fd.target();
						if(ts.isDistribution(tn.type())){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Returns the rank for varInst or, when either instance is null, reads it from the shape of
	 * expr; null means no rank was found. A region variable with recorded ranges gives the list
	 * size, and the first time also stores it as definedInst's rank and sets rerun; a distribution
	 * or array variable is replaced by its mapped region and retried with the same expr.
	 */
	public static Integer findRegionRank(VarInstance definedInst, VarInstance varInst, Receiver expr, 
			HjTypeSystem ts) {
		Integer regionNumDims;
		if(definedInst != null && varInst != null) {
			if(ts.isRegion(varInst.type())) {
				List rangeList = regionToRangesMap.get(varInst);
				if(rangeList != null && pointToRankMap.get(definedInst) == null){
					regionNumDims = new Integer(rangeList.size());
					pointToRankMap.put(definedInst, regionNumDims);
					rerun = true;
					return regionNumDims;
				}else if(rangeList != null){
					regionNumDims = new Integer(rangeList.size());
					return regionNumDims;
				}else if(rangeList == null) {
					// A region variable with no recorded ranges: retry on the target of a call or
					// field expression; any other expression gives null.
					if(expr instanceof polyglot.ast.Call) {
						Receiver target = ((polyglot.ast.Call)expr).target();
						varInst = TreeUtils.getVarInstance(target);
						return findRegionRank(definedInst, varInst, target, ts);
					}else if(expr instanceof polyglot.ast.Field) {
						Receiver target = ((polyglot.ast.Field)expr).target();
						varInst = TreeUtils.getVarInstance(target);
						return findRegionRank(definedInst, varInst, target, ts);
					}
				}
			}else {
				if(ts.isDistribution(varInst.type())){
					// If the distribution has no mapped region, varInst becomes null and the
					// recursion falls to the structural cases on expr.
					varInst = distToRegionMap.get(varInst);
					return findRegionRank(definedInst, varInst, expr, ts);
				}else if(ts.isHjArrayView(varInst.type())){
					varInst = arrayToRegionMap.get(varInst);
					return findRegionRank(definedInst, varInst, expr, ts);
				}
			}
			
		}else{
			// Structural cases, reached when definedInst or varInst is null; e.g. a
			// RectRegionMaker with three arguments has rank 3.
			if(expr instanceof RectRegionMaker) {
				RectRegionMaker rrm = (RectRegionMaker) expr;
				return new Integer(rrm.arguments().size());
			}else if(expr instanceof HjCall_c && hjRectRegionConstr((HjCall_c)expr, ts)) {
				HjCall_c xc =  (HjCall_c)expr;
				return findRankRegionConstrLongHand(xc.arguments(), ts);
			}else if(expr instanceof ConstantDistMaker) {
				ConstantDistMaker cdm = (ConstantDistMaker) expr;
				// The region is taken from the first argument, so get(0) needs at least one
				// argument.
				Expr regArg = (Expr) cdm.arguments().get(0);
				return findRegionRank(definedInst, TreeUtils.getVarInstance(regArg), regArg, ts);
			}else if(expr instanceof HjCall_c && 
					hjConstDistConstr((HjCall_c)expr, ts)) {
				HjCall_c xc =  (HjCall_c)expr;
				Expr regArg = (Expr) xc.arguments().get(0);
				return findRegionRank(definedInst, TreeUtils.getVarInstance(regArg), regArg, ts);
			}else 	if(expr instanceof ArrayConstructor) {
				ArrayConstructor ac = (ArrayConstructor) expr;
				Expr distExpr = ac.distribution();
				return findRegionRank(definedInst, TreeUtils.getVarInstance(distExpr), 
						distExpr, ts);
			}else if(expr instanceof polyglot.ast.Call) {
				Receiver target = ((polyglot.ast.Call)expr).target();
				varInst = TreeUtils.getVarInstance(target);
				return findRegionRank(definedInst, varInst, target, ts);
			}else if(expr instanceof polyglot.ast.Field) {
				Receiver target = ((polyglot.ast.Field)expr).target();
				varInst = TreeUtils.getVarInstance(target);
				return findRegionRank(definedInst, varInst, target, ts);
			}
		}
		return null;
	}

	/**
	 * Records what right reveals about leftInst, chosen by leftInst's type; a null instance, a
	 * null type or a type outside the four handled kinds records nothing.
	 */
	private void assignHelper(VarInstance leftInst, Expr right){
		if(leftInst != null && leftInst.type() != null){
			if(ts.isRegion(leftInst.type())){
				LinkedList<Range> rangeList = new LinkedList<Range>();
				buildRangeList(leftInst, right, rangeList);
				// An empty list means the rank was not found; an existing entry is kept, so the
				// first recorded assignment of a region variable wins.
				if(!rangeList.isEmpty() && regionToRangesMap.get(leftInst) == null){
					regionToRangesMap.put(leftInst, rangeList);
					rerun = true;
				}
				
			}else if(ts.isDistribution(leftInst.type())){
				VarInstance regInst = getDistRegion(right, ts);
				if(regInst != null && distToRegionMap.get(leftInst) == null) {
					distToRegionMap.put(leftInst, regInst);
					rerun = true;
				}
			}else if(ts.isPoint(leftInst.type())){
				// A point that already has coordinate variables, from a loop or an earlier
				// assignment, is not inlined again.
				VarInstance[] inlPoint = pointToIndicesMap.get(leftInst);
				if(inlPoint == null) {
					Integer numDims = getPointNumDims(right, ts);
					if(numDims != null){
						// E.g. p = q + r with q and r both of rank 2 gives p the instances p_0 and
						// p_1 and rank 2.
						inlPoint = createInlinedPoint(leftInst, numDims);
						if(inlPoint != null) {
							pointToIndicesMap.put(leftInst, inlPoint);
							pointToRankMap.put(leftInst, new Integer(inlPoint.length));
							rerun = true;
						}
					}
				}
			}else if(ts.isHjArrayView(leftInst.type())) {
				// Only an array constructor reveals an array's region: the distribution variable's
				// mapped region is tried first, then the distribution expression itself.
				if(right instanceof ArrayConstructor){
					ArrayConstructor ac = (ArrayConstructor) right;
					VarInstance distInst = TreeUtils.getVarInstance(ac.distribution());
					
					VarInstance regInst = null;
					if(distInst != null){
						regInst = distToRegionMap.get(distInst);
					}
					if(regInst == null){
						regInst = HjPointRankTypeAnalyzer.getDistRegion(ac.distribution(), ts);
					}
					
					if(regInst != null && arrayToRegionMap.get(leftInst) == null) { 
						arrayToRegionMap.put(leftInst, regInst);
						rerun = true;
					}
				}
			}
		}
	}
	
	/**
	 * A point variable gives its recorded rank; any call named point gives its argument count; a
	 * binary expression has a rank only when both sides agree, e.g. 2 and 2 give 2, while 2 and 3
	 * give null.
	 */
	public static Integer getPointNumDims(Expr expr, HjTypeSystem ts) {
		if(expr instanceof Local && ts.isPoint(expr.type())) {
			Local local = (Local) expr;
			return pointToRankMap.get(local.localInstance());	
		}else if(expr instanceof Field && ts.isPoint(expr.type())){
			Field field = (Field) expr;
			return pointToRankMap.get(field.fieldInstance());
		}
		else if(expr instanceof polyglot.ast.Call) {
			polyglot.ast.Call c = (polyglot.ast.Call) expr;
			if(c.name().equals("point")) {
				return new Integer(c.arguments().size());
			}
		}else if(expr instanceof Binary) {
			Binary binary = (Binary) expr;
			Integer lDim = getPointNumDims(binary.left(), ts);
			Integer rDim = getPointNumDims(binary.right(), ts);
			if(lDim != null && rDim != null && lDim.equals(rDim)) {
				return lDim;
			}
		}
		return null;
	}
	
	/**
	 * One int-typed instance per dimension, named after the variable plus _ and the index, with
	 * the original position and flags; fields stay in the same container. Any other kind of
	 * VarInstance gives null, which assignHelper does not store.
	 */
	private VarInstance[] createInlinedPoint(VarInstance varInst, int num) {
		if(varInst instanceof LocalInstance) {
			VarInstance[] inlPoint = new LocalInstance[num];
			for(int i = 0; i < num; ++i){
				String name = varInst.name() + "_" + i;

				LocalInstance currLocInst = ts.localInstance(varInst.position(), 
						varInst.flags(), ts.Int(), name);
				inlPoint[i] = currLocInst;
			}
			return inlPoint;
		}else if(varInst instanceof FieldInstance){
			VarInstance[] inlPoint =  new FieldInstance[num];
			for(int i = 0; i < num; ++i){
				String name = varInst.name() + "_" + i;
				FieldInstance currFieldInst = ts.fieldInstance(varInst.position(), 
						((FieldInstance)varInst).container(), varInst.flags(), ts.Int(), name);
				inlPoint[i] = currFieldInst;
			}
			return inlPoint;
		}
		return null;
	}
	
	/**
	 * Gives an unranked array the rank of its point index, taken from pointToRankMap or else from
	 * the count of the point's coordinate variables; an already ranked array keeps its rank.
	 */
	private void hjArrayAccessHelper(HjArrayAccess1 xaaOne) {
		Expr pointExpr = xaaOne.index();
		
		if(ts.isPoint(pointExpr.type())){
			Expr array = xaaOne.array();
			VarInstance arrayInst = TreeUtils.getVarInstance(array);
			
			if(arrayInst != null && arrayToRankMap.get(arrayInst) == null) {
				VarInstance pointInst = TreeUtils.getVarInstance(pointExpr);
				if(pointInst != null){
					Integer arrayRank = pointToRankMap.get(pointInst);
					VarInstance[] pointInlList = pointToIndicesMap.get(pointInst);
					if(arrayRank == null && pointInlList != null) {
						arrayRank = new Integer(pointInlList.length);
					}
					if(arrayRank != null) {
						rerun = true;
						arrayToRankMap.put(arrayInst, arrayRank);
					}
				}
			}
		}
	}
	
	/**
	 * Works out only the rank of right, from a constructor's argument count or from the ranges
	 * recorded for a region variable, then fills rangeList with that many ranges over leftInst's
	 * own bounds.
	 */
	private void buildRangeList(VarInstance leftInst, Expr right, LinkedList<Range> rangeList) {
		//TODO: Check if needs to handle unstrided and strided regions differently.
		Integer size = null;
		if(right instanceof RectRegionMaker) {
			RectRegionMaker rrm = (RectRegionMaker) right;
			size = new Integer(rrm.arguments().size());
		}else if(right instanceof HjCall_c && hjRectRegionConstr((HjCall_c)right, ts)) {
			HjCall_c xc = (HjCall_c)right;
			size = findRankRegionConstrLongHand(xc.arguments(), ts);
		}else if(right instanceof polyglot.ast.Local || right instanceof polyglot.ast.Field) {
			VarInstance rhsInst = TreeUtils.getVarInstance(right);
			List<Range> rhsRangeList = regionToRangesMap.get(rhsInst);
			if(rhsRangeList != null) {
				size = new Integer(rhsRangeList.size());
			}
		}
		if(size != null) {
			buildRangeListFromRegionBounds(leftInst, size,
					rangeList);
		}
	}
	
	/**
	 * A region factory whose first argument is a region has one dimension per argument, e.g. (r1,
	 * r2) gives 2; a first argument that is an integer literal gives 1; anything else gives null.
	 * args must not be empty.
	 */
	private static Integer findRankRegionConstrLongHand(List<Expr> args, 
			HjTypeSystem ts) {
		Expr arg0 = args.get(0);
		if(ts.isRegion(arg0.type())) {
			return new Integer(args.size());
		}else if(arg0 instanceof IntLit){
			return new Integer(1);
		}
		return null;
	}
	
	//TODO: 1) This method depends on region bounds to convert region method call to
	// 	    range expressions.
	//		However, there might be region expressions not mentioned in the type
	//		it is possible that we might not be able to create a range expression.
	//		In such a situation, this analysis will fail to find region rank.
	//       What to do?
	// 		2) Also, region is not passed only as parameter.
	//		Consider the following:
	//
	//		Region reg1 = ...
	//		Region reg2 = ....
	//		Region reg3 = reg1.union(reg2);
	//
	// 		It is more involved series of conditions to find out the bounds of reg3.
	//		The only way is keep track of the procedure calls. As in this particular
	//		case, Region.union() is realized via a procedure call.
	private void buildRangeListFromRegionBounds(VarInstance leftInst,
			int size, LinkedList<Range> rangeList) {
		// Ranges are built only for local region variables; for a field the list stays empty, so
		// assignHelper stores nothing. Each range has stride 1, e.g. size 2 gives ranges for
		// dimensions 0 and 1.
		for(int i = 0; i < size; ++i){
			if(leftInst instanceof LocalInstance) {
				Expr low = buildRangeListFromRegionBoundsHelper(
						(LocalInstance) leftInst, i, "low");
				Expr high = buildRangeListFromRegionBoundsHelper(
						(LocalInstance) leftInst, i, "high");
				IntLit stride = 
					nf.IntLit(low.position(), IntLit.INT, 1);
				
				Range range = new Range_c(low.position(), low, high, stride);
				rangeList.add(range);
			}
		}
	}
	
	private Expr buildRangeListFromRegionBoundsHelper(LocalInstance leftInst, 
			int dim, String bound) {
		// Builds a Local typed like the region, then has HjPointForLoopConverter build an
		// int-typed call for dimension dim and the named bound.
		Id name = nf.Id(leftInst.position(), leftInst.name());
		Local regionVar = nf.Local(leftInst.position(), name);
		regionVar = regionVar.localInstance(leftInst);
		regionVar = (Local) regionVar.type(leftInst.type());
		Call rankCall = HjPointForLoopConverter.createRankCall(regionVar, dim, nf, ts);
		return HjPointForLoopConverter.createCallHelper(rankCall, bound, 
							ts.Int(), nf, ts);
	}
	
	/**
	 * Reads up to two more expressions from argsIt as the high bound and the stride; high stays
	 * null if none remain, and the stride defaults to the literal 1.
	 */
	private Range buildRange(Expr low, Iterator argsIt) {
		Expr high = null;
		Expr stride = null;
		if(argsIt.hasNext()) {
			high = (Expr) argsIt.next();
		}
		
		if(argsIt.hasNext()){
			stride = (Expr) argsIt.next();
		}
		if(stride == null) {
			stride = 
				nf.IntLit(low.position(), IntLit.INT, 1);
		}
		return new Range_c(low.position(), low, high, stride);
	}

	/**
	 * Finds the region variable behind a distribution expression: a region-typed expression is its
	 * own answer, a constant distribution gives its first region-typed argument, and other calls
	 * or field accesses are followed through their targets. A null input or no match gives null.
	 */
	public static VarInstance getDistRegion(Receiver right, HjTypeSystem ts) {
		
		//TODO: Needed to find a region rank for types like
		//		Distribution d2 = Dist.makeUnique(D).
		// Here D is a Region.
		if(right != null && ts.isRegion(right.type())) {
			return TreeUtils.getVarInstance(right);
		}
		
		if(right instanceof ConstantDistMaker) {
			Iterator<Expr> argsIt = ((ConstantDistMaker) right).arguments().iterator();
			while(argsIt.hasNext()) {
				Expr currArg = argsIt.next();
				if(ts.isRegion(currArg.type())) {
					return TreeUtils.getVarInstance(currArg);
				}
			}
		}
		
		if(right instanceof HjCall_c && hjConstDistConstr((HjCall_c)right, ts)) {
			Iterator<Expr> argsIt = ((HjCall_c)right).arguments().iterator();
			while(argsIt.hasNext()) {
				Expr currArg = argsIt.next();
				if(ts.isRegion(currArg.type())) {
					return TreeUtils.getVarInstance(currArg);
				}
			}
		}
		
		if(right instanceof polyglot.ast.Call){
			Call call = (Call) right;
			return getDistRegion(call.target(), ts);
		}
		
		if(right instanceof polyglot.ast.Field){
			Field fd = (Field) right;
			return getDistRegion(fd.target(), ts);
		}
		
		return null;
	}
	
	/**
	 * Fixpoint over the other jobs: each round clears rerun, sets each other job's analysis goal
	 * to state 0 and attempts it, and repeats while any of them stored a new fact. This lets facts
	 * found in a later file reach code in an earlier one.
	 */
	private void runAllJobsPass(){
		//Run all the other jobs in the worklist with out running this one
		if(!ranAllJobs){
			ranAllJobs = true;
			do {
				 rerun = false;
					Iterator jobsIt = jobs.iterator();
					while (jobsIt.hasNext()) {
						Job j = (Job) jobsIt.next();
						if (!j.equals(job)) {
							Goal goal = sched.HjPointRankTypeAnalyzed(j);
							goal.setState(0);
							sched.attemptGoal(goal);
					
						}
					}
			}while(rerun);
		}
	}

}

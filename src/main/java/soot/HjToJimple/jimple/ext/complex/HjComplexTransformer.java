/*
 * Removes a complex-number type from Jimple by splitting each complex value into a real part and
 * an imaginary part of its base type. handleMethods rewrites method signatures that mention
 * complex values and records each replacement in methodMap. inlineComplex inlines every call whose
 * callee returns a complex value, and cleanClass drops fields of complex or complex-array type.
 * Per body, internalTransform splits each complex local into a name_real/name_imag pair and
 * retypes complex arrays to base-type arrays that hold each element in two adjacent slots. It then
 * rewrites every statement that touches complex data into a real-part statement followed by a
 * cloned imaginary-part statement. buildInvoke throws for any called signature missing from
 * methodMap, so bodies must be transformed on the same instance after handleMethods has registered
 * the replacements.
 */
package soot.HjToJimple.jimple.ext.complex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.ArrayType;
import soot.Body;
import soot.BodyTransformer;
import soot.ByteType;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.ComplexAccessorExpr;
import soot.HjToJimple.jimple.ComplexRealExpr;
import soot.HjToJimple.jimple.HjArrayAccess;
import soot.HjToJimple.jimple.HjArrayViewConstructor;
import soot.HjToJimple.jimple.Region;
import soot.HjToJimple.jimple.RegionStmt;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootFieldRef;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.AddExpr;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.BinopExpr;
import soot.jimple.CastExpr;
import soot.jimple.ComplexConstant;
import soot.jimple.Constant;
import soot.jimple.DivExpr;
import soot.jimple.DoubleConstant;
import soot.jimple.Expr;
import soot.jimple.FieldRef;
import soot.jimple.FloatConstant;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.IntConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.LengthExpr;
import soot.jimple.MulExpr;
import soot.jimple.NewArrayExpr;
import soot.jimple.NewMultiArrayExpr;
import soot.jimple.NullConstant;
import soot.jimple.ParameterRef;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticFieldRef;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.SubExpr;
import soot.jimple.UnopExpr;
import soot.jimple.VirtualInvokeExpr;
import soot.jimple.internal.AbstractBinopExpr;
import soot.jimple.internal.AbstractInstanceFieldRef;
import soot.jimple.internal.JEqExpr;
import soot.jimple.internal.JIfStmt;
import soot.jimple.internal.JNeExpr;
import soot.jimple.toolkits.invoke.SiteInliner;
import soot.util.Chain;

/**
 * The maps declared near the middle of the class are instance state that outlives a single body,
 * so method and field replacements recorded once are reused by every later body and by the
 * class-level passes.
 */
public class HjComplexTransformer extends BodyTransformer {

	public HjComplexTransformer(Singletons.Global g) {}

	public static HjComplexTransformer v(){
		// handleMethods fills methodMap and buildField fills the field caches, so both must run on
		// the same instance that later transforms bodies; otherwise the lookups in buildInvoke and
		// buildField start empty.
		return HjSingletons.get(HjComplexTransformer.class, () -> new HjComplexTransformer(null));
	}
	
	@Override
	protected void internalTransform(Body body, String phaseName, Map opts) {
		hjComplexBodyTransform(body, phaseName, opts);
		// complexArrayRefSet holds Local objects of the body just handled, so it is emptied here
		// before the next body is transformed.
		complexArrayRefSet.clear();
	}

	private void hjComplexBodyTransform(Body body, String phaseName, Map opts) {
		// Supplies the fresh temporaries that hold doubled indices and sizes and the intermediate
		// results of complex arithmetic.
		LocalGenerator lg = new LocalGenerator(body);
		// Keyed by split-local name, for example "z_real" and "z_imag" for a complex local z;
		// getLocal reads it, so it must be complete before any statement is visited.
		HashMap<String, Local> localsMap = new HashMap<String, Local>();
		ArrayList<Local> localsList = new ArrayList<Local>(); 
		boolean hasComplexArray = false;
		
		// Runs before the statement walk because every later rewrite looks up the split locals
		// that this step creates.
		hasComplexArray = transformLocalComplex(body, localsMap, localsList);
		
		// Splitting one complex local removes it and adds two, which changes the count. A complex
		// array is only retyped in place, which leaves the count unchanged, hence the separate
		// flag. Rebuilding the chain from localsList is what drops the original complex locals
		// from the body.
		if(body.getLocals().size() != localsList.size() || hasComplexArray){
			Chain<Local> localsChain = body.getLocals();
			localsChain.clear();
			localsChain.addAll(localsList);
		}

		// Only the statement walk inserts code; everything before it only prepares the locals.
		visitStatements(body, lg, localsMap);
		
	}

	@SuppressWarnings("unchecked")
	private void visitStatements(Body body, LocalGenerator lg, HashMap<String, Local> localsMap) {
		// A snapshot is taken because the walk inserts clones, temporaries and length-halving
		// statements; none of these inserted units is visited, so a clone that already holds
		// imaginary parts is never split a second time.
		Iterator<Unit> stmtIter = body.getUnits().snapshotIterator();
		// Running parameter slot number. It is threaded through every identity statement, because
		// a complex parameter takes two slots and shifts all later parameters.
		int paramCount = 0;
		while (stmtIter.hasNext()) {
			final Stmt stmt = (Stmt) stmtIter.next();
			/* handle identity ref here */
			if (stmt instanceof IdentityStmt) {
				// Identity statements are renumbered before the hasComplex test, so a rewritten
				// parameter identity is then seen with base-typed locals.
				paramCount = handleIdentityStmt(body, localsMap, stmt, paramCount);
			}
			
			/* check if complex exists */
			if(hasComplex(stmt)){
			
				/* handle HjRegionStmt */
				if(stmt instanceof RegionStmt){
					// Accessor regions such as z.real become a plain copy from the matching split
					// local.
					transformRegionStmt(body, localsMap, stmt);
				}
				
				/* handle AssignStmt */
				else if(stmt instanceof AssignStmt) {
					// The real-part statement is the original one, edited in place through these
					// boxes.
					ValueBox rightOpBoxReal = ((AssignStmt) stmt).getRightOpBox();
					Value rightValue = rightOpBoxReal.getValue();
					/* if we a method invocation */
					if (rightValue instanceof InvokeExpr) {
						// The call is re-targeted at the replacement method, and complex arguments
						// are expanded into their two parts.
						InvokeExpr invokeExpr = buildInvoke(
								(InvokeExpr)rightValue, localsMap);
						if(invokeExpr != null){
							rightOpBoxReal.setValue(invokeExpr);
						}
						// For a call on the right side, processing stops here: no imaginary clone
						// is made and the left side is not split. This holds unless the same value
						// is also an HjArrayAccess.
						if(!(rightValue instanceof HjArrayAccess)){
							continue;
						}
					}
					
					// The clone becomes the imaginary-part statement. It is taken before any other
					// edit, so its boxes still hold the original complex values, and each branch
					// below swaps in imaginary parts.
					AssignStmt cloneStmt = (AssignStmt)stmt.clone();
					ValueBox leftOpBoxReal = ((AssignStmt) stmt).getLeftOpBox();
					
					/* if left value is a local */
					Value leftValue = leftOpBoxReal.getValue();
					ValueBox leftOpBoxImag = cloneStmt.getLeftOpBox();
					ValueBox rightOpBoxImag = cloneStmt.getRightOpBox();
					// A true result means the right-side handler already produced every statement
					// needed (for example a single doubled allocation, or a clone it inserted
					// itself), so nothing more is done here.
					if(handleAssignmentRightValue(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxReal, rightOpBoxImag, stmt, body, localsMap, lg, cloneStmt)){
						continue;
					}else if(leftValue instanceof Local && ComplexUtils.isComplex(leftValue)){
						leftOpBoxReal.setValue(getLocal((Local)leftValue, localsMap, "real"));
						leftOpBoxImag.setValue(getLocal((Local)leftValue, localsMap, "imag"));
					}
					
					else if(leftValue instanceof Local && leftValue.getType() instanceof ArrayType) {
						/* no need to do anything for ArrayReference */
						continue;
					}
					
					else if(leftValue instanceof ArrayRef){
						// With a local index the helper inserts the clone itself and returns true;
						// with a constant index it returns false, and the clone is inserted at the
						// end of this branch.
						if(handleAssignmentToArrayRef(body, lg, stmt, cloneStmt,
								leftValue, leftOpBoxImag)){
							continue;
						}
					}else if(leftValue instanceof HjArrayAccess){
						// Same scheme as the plain array case; only the last index of the enhanced
						// access is rewritten.
						if(handleAssignmentToHjArray(body, lg, stmt, cloneStmt,
								leftValue, leftOpBoxImag)){
							continue;
						}
					}
					
					else if(leftValue instanceof AbstractInstanceFieldRef){
						// True for an array-typed field, which stays a single statement after
						// being redirected to the retyped field.
						if(handleAssignmentToInstanceFieldRef(leftOpBoxReal,
								leftValue, leftOpBoxImag)){
							continue;
						}
					}
					
					else if(leftValue instanceof StaticFieldRef){
						// Static complex fields split into separate _real and _imag static fields.
						handleAssignmentToStaticFieldRef(leftOpBoxReal, leftValue,
								leftOpBoxImag);
					}else{
						// Any other left-side kind aborts the transformation instead of leaving a
						// half-split statement.
						throw new RuntimeException("Unsupport left value: " + leftValue.getClass().getName());
					}

					// Places the imaginary statement directly after the real one, so a reader of
					// both parts sees the same prior state.
					body.getUnits().insertAfter(cloneStmt, stmt);
				}
				
				/* handle InvokeStmt */
				else if(stmt instanceof InvokeStmt){
					// Invoke statements have no result to split; only the call itself is
					// rewritten.
					handleInvokeStmt(localsMap, stmt);
				}
				
				else if (stmt instanceof JIfStmt){
					JIfStmt ifStmt = (JIfStmt)stmt;
					ValueBox conditionBox = ifStmt.getConditionBox();
					Value conditionValue = conditionBox.getValue();
					// No imaginary box is passed for a condition, so only the ==/!= branch of
					// handleBinOp can apply here, and it rewrites the condition operands in place.
					handleBinOp((AbstractBinopExpr)conditionValue, conditionBox, null, stmt, body, lg, localsMap);
				}
				else{
					throw new RuntimeException("Unsupported stmt which has complex number: " + stmt.getClass().getName());
				}
			/* handle ArrayLength */
			}else if(stmt instanceof AssignStmt && ((AssignStmt)stmt).getRightOp() instanceof LengthExpr){
				// A length read of a retyped complex array: the storage interleaves two slots per
				// element.
				Value arrayVal = ((LengthExpr)((AssignStmt)stmt).getRightOp()).getOp();
				Value resVal = ((AssignStmt)stmt).getLeftOp();
				
				// Only one-dimensional complex array locals are recorded in this set, so lengths
				// of other arrays are left as they are.
				if(complexArrayRefSet.contains((Local) arrayVal)){
					// Halves the raw length just read, for example a stored length of 10 becomes 5
					// complex elements; it goes after the read so that it sees the raw value.
					Stmt shrinkStmt = Jimple.v().newAssignStmt(resVal, 
							Jimple.v().newDivExpr(resVal, IntConstant.v(2)));
					body.getUnits().insertAfter(shrinkStmt, stmt);
				}
			}

			
		}
	}

	/**
	 * Deal with the invoke stmt
	 * 
	 * @param localsMap
	 * @param stmt
	 */
	private void handleInvokeStmt(HashMap<String, Local> localsMap, Stmt stmt) {
		// The call is rebuilt as a new expression rather than edited in place, because the
		// argument count changes when complex arguments are split.
		ValueBox invokeExprBox = ((InvokeStmt) stmt).getInvokeExprBox();
		InvokeExpr invokeExpr = (InvokeExpr) invokeExprBox.getValue();
		invokeExpr = buildInvoke(invokeExpr, localsMap);
		invokeExprBox.setValue(invokeExpr);
	}
	
	/**
	 * Deal with the case when the left side if a static field ref;
	 * 
	 * @param leftOpBoxReal
	 * @param leftValue
	 * @param leftOpBoxImag
	 */
	private void handleAssignmentToStaticFieldRef(ValueBox leftOpBoxReal,
			Value leftValue, ValueBox leftOpBoxImag) {
		StaticFieldRef staticFieldRef = (StaticFieldRef)leftValue;
		// buildField creates both the _real and the _imag field on first use and caches them, so
		// these two calls return one matching pair.
		SootField realField = buildField(staticFieldRef.getFieldRef(), "real");
		SootField imagField = buildField(staticFieldRef.getFieldRef(), "imag");
		leftOpBoxReal.setValue(Jimple.v().newStaticFieldRef(realField.makeRef()));
		leftOpBoxImag.setValue(Jimple.v().newStaticFieldRef(imagField.makeRef()));
	}

	/**
	 * Deal with the case when the left side if an instance field ref;
	 * 
	 * @param leftOpBoxReal
	 * @param leftValue
	 * @param leftOpBoxImag
	 */
	private boolean handleAssignmentToInstanceFieldRef(ValueBox leftOpBoxReal, Value leftValue, 
			ValueBox leftOpBoxImag) {
			
			
			AbstractInstanceFieldRef instFieldRef = (AbstractInstanceFieldRef)leftValue;
			// A complex-array field is replaced by one field of the base array type, so only the
			// real box is rewritten and no imaginary clone is wanted.
			if(instFieldRef.getType() instanceof ArrayType){
				
				SootField arrayField = buildField(instFieldRef.getFieldRef(), null);
				Local baseLocal = (Local) instFieldRef.getBase();
				leftOpBoxReal.setValue(Jimple.v().newInstanceFieldRef(baseLocal, arrayField.makeRef()));
				// True tells the caller to skip the clone; the scalar branch returns false, so the
				// caller inserts the clone with the imaginary field.
				return true;
			}else{
				SootField realField = buildField(instFieldRef.getFieldRef(), "real");
				SootField imagField = buildField(instFieldRef.getFieldRef(), "imag");
				// Both parts share the original base object; only the field reference changes.
				Local baseLocal = (Local) instFieldRef.getBase();
				leftOpBoxReal.setValue(Jimple.v().newInstanceFieldRef(baseLocal, realField.makeRef()));
				leftOpBoxImag.setValue(Jimple.v().newInstanceFieldRef(baseLocal, imagField.makeRef()));
			}
			return false;
		}

	/**
	 * Deal with the case when the left side if an array access;
	 * 
	 * @param body
	 * @param lg
	 * @param stmt
	 * @param cloneStmt
	 * @param leftValue
	 * @param leftOpBoxImag
	 * @return
	 */
	private boolean handleAssignmentToArrayGeneric(Body body, LocalGenerator lg, Stmt stmt,
			Stmt cloneStmt, Value leftValue,
			ValueBox leftOpBoxImag, ValueBox indexBoxReal, ValueBox indexBoxImag) {
		// Element k of a complex array is stored at slot 2k (real) and 2k+1 (imaginary).
		Value index = indexBoxReal.getValue();
		
		// A constant index is rewritten directly: index 3 becomes 6 in the real statement and 7 in
		// the clone.
		if (index instanceof IntConstant) {
			int indexVal = ((IntConstant) index).value;
			indexBoxReal.setValue(IntConstant.v(indexVal * 2));
			indexBoxImag.setValue(IntConstant.v(indexVal * 2 + 1));
		} else if (index instanceof Local) {
			// With a local index i, a temporary t = i*2 is computed before the real statement.
			// Both statements then index with t, and t = t+1 runs between them. For i = 3 the real
			// store uses 6 and the imaginary store uses 7.
			BinopExpr binExpr = Jimple.v().newMulExpr((Local) index, IntConstant.v(2));
			Local newIndex = lg.generateLocal(((Local) index).getType());
			body.getUnits().insertBefore(
					Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
			
			// The clone is inserted first, then the increment is inserted after the original, so
			// the final order is original, increment, clone.
			body.getUnits().insertAfter(cloneStmt, stmt);
			binExpr = Jimple.v().newAddExpr(newIndex, IntConstant.v(1));
			body.getUnits().insertAfter(
					Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
			indexBoxReal.setValue(newIndex);
			indexBoxImag.setValue(newIndex);
			// True because the clone is already in place; the caller must not insert it a second
			// time.
			return true;
		} else {
			throw new RuntimeException("Unsupport index value: "
					+ index.getClass().getName());
		}
		// False only for a constant index, where the caller still has to insert the clone.
		return false;
	}

	/**
	 * Deal with the case when the left side if an hj access;
	 * 
	 * @param body
	 * @param lg
	 * @param stmt
	 * @param cloneStmt
	 * @param leftValue
	 * @param leftOpBoxImag
	 * @return
	 */
	private boolean handleAssignmentToHjArray(Body body, LocalGenerator lg, Stmt stmt,
			Stmt cloneStmt, Value leftValue,
			ValueBox leftOpBoxImag) {
		
		// The clone's access is a separate object, so its index boxes are fetched from the clone
		// and not shared with the original.
		List<HjValueBox> indexBoxesReal = ((HjArrayAccess)leftValue).getArrayIndex().getIndexBoxes();
		List<HjValueBox> indexBoxesImag = ((HjArrayAccess)leftOpBoxImag.getValue()).getArrayIndex().getIndexBoxes();

		// Only the last dimension is doubled in complex arrays, so only the last index is
		// remapped.
		ValueBox indexBoxReal = indexBoxesReal.get(indexBoxesReal.size()-1);
		ValueBox indexBoxImag = indexBoxesImag.get(indexBoxesImag.size()-1);
		
		return handleAssignmentToArrayGeneric(body, lg, stmt, cloneStmt, leftValue, leftOpBoxImag, indexBoxReal, indexBoxImag);
	}
	
	/**
	 * Deal with the case when the left side if an array access;
	 * 
	 * @param body
	 * @param lg
	 * @param stmt
	 * @param cloneStmt
	 * @param leftValue
	 * @param leftOpBoxImag
	 * @return
	 */
	private boolean handleAssignmentToArrayRef(Body body, LocalGenerator lg, Stmt stmt,
			Stmt cloneStmt, Value leftValue,
			ValueBox leftOpBoxImag) {
		ValueBox indexBoxReal = ((ArrayRef)leftValue).getIndexBox();
		// The imaginary statement's index box comes from the cloned ArrayRef, so the two indices
		// can differ.
		ValueBox indexBoxImag = ((ArrayRef)leftOpBoxImag.getValue()).getIndexBox();
		
		return handleAssignmentToArrayGeneric(body, lg, stmt, cloneStmt, leftValue, leftOpBoxImag, indexBoxReal, indexBoxImag);
	}


	
	/**
	 * Process the right side assignment;
	 * 
	 * @param leftValue
	 * @param rightValue
	 * @param rightOpBoxReal
	 * @param rightOpBoxImag
	 */
	@SuppressWarnings("unchecked")
	private boolean handleAssignmentRightValue(Value leftValue, ValueBox leftOpBoxReal, ValueBox leftOpBoxImag, Value rightValue, 
			ValueBox rightOpBoxReal, ValueBox rightOpBoxImag, Stmt stmt, Body body, 
			HashMap<String, Local> localsMap, LocalGenerator lg, Stmt cloneStmt) {
		// Returns true when the statement is complete and must not be cloned or have its left side
		// split by the caller; false leaves the left side and clone insertion to the caller.
		if(rightValue instanceof Local && ComplexUtils.isComplex(rightValue)) {
			rightOpBoxReal.setValue(getLocal((Local) rightValue, localsMap, "real"));
			rightOpBoxImag.setValue(getLocal((Local) rightValue, localsMap, "imag"));

		}else if(rightValue instanceof Local && ((Local)rightValue).getType() instanceof ArrayType) {
			/* no need to do anything for ArrayReference */ 
		}else if(rightValue instanceof CastExpr){
			
			// The cast is dropped: the operand's parts are stored directly, so a complex constant
			// or complex local can be read through a cast.
			rightValue = ((CastExpr)rightValue).getOp();
			if(ComplexUtils.isComplexConstant(rightValue)){
				ComplexConstant constant = (ComplexConstant)rightValue;
				rightOpBoxReal.setValue(constant.getReal());
				rightOpBoxImag.setValue(constant.getImag());
			}else if(rightValue instanceof Local){
				rightOpBoxReal.setValue(getLocal((Local) rightValue, localsMap, "real"));
				rightOpBoxImag.setValue(getLocal((Local) rightValue, localsMap, "imag"));
			}else{
				throw new RuntimeException("Unsupport cast expr for complex: " + rightValue.getClass().getName());
			}
			
		}else if(rightValue instanceof AbstractBinopExpr) {
			
			// Arithmetic is expanded into temporaries inserted before the statement, and the two
			// right sides become those temporaries.
			handleBinOp((AbstractBinopExpr)rightValue, rightOpBoxReal, rightOpBoxImag, stmt, body, lg, localsMap);

		}else if(rightValue instanceof NewArrayExpr) {
			
			NewArrayExpr newArrExpr = (NewArrayExpr)rightValue;
			Type arrType = newArrExpr.getBaseType();
			// The element type becomes the base type, and the element count is doubled below to
			// hold both parts.
			Type newArrType = ComplexUtils.getComplexBaseType(arrType);
			newArrExpr.setBaseType(newArrType);
			
			Value sizeValue = newArrExpr.getSize();
			if(sizeValue instanceof IntConstant){
				// new complex[5] becomes new B[10], where B is the base type.
				newArrExpr.setSize(IntConstant.v(((IntConstant) sizeValue).value * 2));
			}else if(sizeValue instanceof Local){
				// A local size n is doubled into a fresh temporary computed before the allocation,
				// leaving n itself unchanged for later uses.
				BinopExpr binExpr = Jimple.v().newMulExpr((Local) sizeValue, IntConstant.v(2));
				Local sizeLocal = lg.generateLocal(((Local) sizeValue).getType());
				body.getUnits().insertBefore(Jimple.v().newAssignStmt(sizeLocal, binExpr), stmt);
				newArrExpr.setSize(sizeLocal);
			}else{
				throw new RuntimeException("Unsupport size value: " + sizeValue.getClass().getName());
			}
			// An allocation is kept as one statement, so no imaginary clone is made.
			return true;
				
		}else if(rightValue instanceof NewMultiArrayExpr){
				
			// For multi-dimensional arrays only the element dimension is doubled. For example, [3][4]
			// becomes [3][8]; in [3][] it is left to the new that allocates each row.
			NewMultiArrayExpr newMultiArrExpr = (NewMultiArrayExpr)rightValue;
			ArrayType arrType = newMultiArrExpr.getBaseType();
			Type newArrType = ComplexUtils.getComplexBaseType(arrType);
			// The base type is rebuilt with the original dimension count, so only the element type
			// changes.
			newMultiArrExpr.setBaseType(ArrayType.v(newArrType, arrType.numDimensions));
			
			/* Change last dimension's size to be 2 times to the original */
			int sizeCount = newMultiArrExpr.getSizeCount();
			Value sizeValue = newMultiArrExpr.getSize(sizeCount-1);
			if(sizeCount < arrType.numDimensions){
				return true;
			}else if(sizeValue instanceof IntConstant){
				// For [3][4] the last size 4 becomes 8.
				newMultiArrExpr.setSize(sizeCount-1, IntConstant.v(((IntConstant) sizeValue).value * 2));
			}else if(sizeValue instanceof Local){
				BinopExpr binExpr = Jimple.v().newMulExpr((Local) sizeValue, IntConstant.v(2));
				Local sizeLocal = lg.generateLocal(((Local) sizeValue).getType());
				body.getUnits().insertBefore(Jimple.v().newAssignStmt(sizeLocal, binExpr), stmt);
				newMultiArrExpr.setSize(sizeCount-1, sizeLocal);
			}else{
				throw new RuntimeException("Unsupport size value: " + sizeValue.getClass().getName());
			}
			return true;
				
		}else if(rightValue instanceof AbstractInstanceFieldRef){
			// Reading a complex field is the mirror of writing one: the real statement reads _real
			// and the clone reads _imag.
			handleAssignmentToInstanceFieldRef(rightOpBoxReal, rightValue, rightOpBoxImag);
		}else if(rightValue instanceof StaticFieldRef) {
			handleAssignmentToStaticFieldRef(rightOpBoxReal, rightValue, rightOpBoxImag);
		}else if(rightValue instanceof ComplexConstant){
			// A complex constant is split into its two components, one per statement.
			ComplexConstant constant = (ComplexConstant)rightValue;
			rightOpBoxReal.setValue(constant.getReal());
			rightOpBoxImag.setValue(constant.getImag());
		}else if(rightValue instanceof ArrayRef) {
			// The helper returns true for a local index, after it has already split the left local
			// and inserted the clone.
			if(handleAssignmentRightValueArrayRef(leftValue,
					leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag, stmt,
					body, localsMap, lg, cloneStmt)){
				return true;
			}
		}
		else if(rightValue instanceof HjArrayAccess) {
			if(handleAssignmentRightValueHjArrayRef(leftValue,
					leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag, stmt,
					body, localsMap, lg, cloneStmt)){
				return true;
			}
		}else if(rightValue instanceof UnopExpr){
			UnopExpr unopExpr = (UnopExpr)rightValue;
			Value unopVal = unopExpr.getOp();
			if(unopVal instanceof Local){
				// Negation and other unary operators apply to each part on its own: the real
				// statement takes z_real and the clone takes z_imag.
				unopExpr.setOp(getLocal( (Local)unopVal, localsMap, "real"));
				((UnopExpr)rightOpBoxImag.getValue()).setOp(getLocal( (Local)unopVal, localsMap, "imag"));
			}else if(unopVal instanceof ComplexConstant){
				ComplexConstant constant = (ComplexConstant)unopVal;
				unopExpr.setOp(constant.getReal());
				((UnopExpr)rightOpBoxImag.getValue()).setOp(constant.getImag());
			}else{
				throw new RuntimeException("Unsupport unop value: " + unopVal); 
			}
		}else if(rightValue instanceof NullConstant){
			/* null is kept for both parts */
		}else{
			throw new RuntimeException("Unsupport right value: " + rightValue.getClass().getName() + " in: " + stmt);
		}
		// False means the left side still has to be split and the clone inserted by the caller.
		return false;
	}
	
	/**
	 * The generic function to handle the assignment right side array.
	 * 
	 * @param leftValue
	 * @param leftOpBoxReal
	 * @param leftOpBoxImag
	 * @param rightValue
	 * @param rightOpBoxImag
	 * @param stmt
	 * @param body
	 * @param localsMap
	 * @param lg
	 * @param cloneStmt
	 * @return
	 */
	private boolean handleAssignmentRightValueArrayGeneric(Value leftValue,
			ValueBox leftOpBoxReal, ValueBox leftOpBoxImag, Value rightValue,
			ValueBox rightOpBoxImag, Stmt stmt, Body body,
			HashMap<String, Local> localsMap, LocalGenerator lg, Stmt cloneStmt, ValueBox indexBoxReal, ValueBox indexBoxImag) {
		// Same slot mapping as handleAssignmentToArrayGeneric: element k is read from slots 2k and
		// 2k+1.
		Value index = indexBoxReal.getValue();
		if (index instanceof IntConstant) {
			int indexVal = ((IntConstant) index).value;
			indexBoxReal.setValue(IntConstant.v(indexVal * 2));
			indexBoxImag.setValue(IntConstant.v(indexVal * 2 + 1));
		} else if (index instanceof Local) {
			BinopExpr binExpr = Jimple.v().newMulExpr((Local) index, IntConstant.v(2));
			Local newIndex = lg.generateLocal(((Local) index).getType());
			body.getUnits().insertBefore(
					Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
			
			// As in the store case, the final order is doubling, original read, increment, clone.
			body.getUnits().insertAfter(cloneStmt, stmt);
			binExpr = Jimple.v().newAddExpr(newIndex, IntConstant.v(1));
			body.getUnits().insertAfter(
					Jimple.v().newAssignStmt(newIndex, binExpr), stmt);
			indexBoxReal.setValue(newIndex);
			indexBoxImag.setValue(newIndex);
			// With a local index the left side is split here, because the caller skips its own
			// splitting once true is returned; only a complex local is accepted as the
			// destination.
			if(leftValue instanceof Local && ComplexUtils.isComplex(leftValue)){
				leftOpBoxReal.setValue(getLocal((Local)leftValue, localsMap, "real"));
				leftOpBoxImag.setValue(getLocal((Local)leftValue, localsMap, "imag"));
				return true;
			}else{
				throw new RuntimeException("The left side must be complex local " + leftValue);
			}
		} else {
			throw new RuntimeException("Unsupport index value: "
					+ index.getClass().getName());
		}
		// Reached only for a constant index; the caller then splits the left side and inserts the
		// clone.
		return false;
	}

	/**
	 * The function to handle the enhanced array reference.
	 * 
	 * @param leftValue
	 * @param leftOpBoxReal
	 * @param leftOpBoxImag
	 * @param rightValue
	 * @param rightOpBoxImag
	 * @param stmt
	 * @param body
	 * @param localsMap
	 * @param lg
	 * @param cloneStmt
	 * @return
	 */
	private boolean handleAssignmentRightValueHjArrayRef(Value leftValue,
			ValueBox leftOpBoxReal, ValueBox leftOpBoxImag, Value rightValue,
			ValueBox rightOpBoxImag, Stmt stmt, Body body,
			HashMap<String, Local> localsMap, LocalGenerator lg,
			Stmt cloneStmt) {
		
		// Index boxes are taken from the clone's own access so that the real and imaginary reads
		// are remapped independently.
		List<HjValueBox> indexBoxesReal = ((HjArrayAccess)rightValue).getArrayIndex().getIndexBoxes();
		List<HjValueBox> indexBoxesImag = ((HjArrayAccess)rightOpBoxImag.getValue()).getArrayIndex().getIndexBoxes();

		ValueBox indexBoxReal = indexBoxesReal.get(indexBoxesReal.size()-1);
		ValueBox indexBoxImag = indexBoxesImag.get(indexBoxesImag.size()-1);
		
		return handleAssignmentRightValueArrayGeneric(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag, stmt, body, localsMap, lg, cloneStmt, indexBoxReal, indexBoxImag);
		
	}
	
	/**
	 * The function to handle the normal array reference.
	 * 
	 * @param leftValue
	 * @param leftOpBoxReal
	 * @param leftOpBoxImag
	 * @param rightValue
	 * @param rightOpBoxImag
	 * @param stmt
	 * @param body
	 * @param localsMap
	 * @param lg
	 * @param cloneStmt
	 * @return
	 */
	private boolean handleAssignmentRightValueArrayRef(Value leftValue,
			ValueBox leftOpBoxReal, ValueBox leftOpBoxImag, Value rightValue,
			ValueBox rightOpBoxImag, Stmt stmt, Body body,
			HashMap<String, Local> localsMap, LocalGenerator lg,
			Stmt cloneStmt) {
		
		// The real index box is in the original statement and the imaginary one is in the clone.
		ValueBox indexBoxReal = ((ArrayRef)rightValue).getIndexBox();
		ValueBox indexBoxImag = ((ArrayRef)rightOpBoxImag.getValue()).getIndexBox();
		
		return handleAssignmentRightValueArrayGeneric(leftValue, leftOpBoxReal, leftOpBoxImag, rightValue, rightOpBoxImag, stmt, body, localsMap, lg, cloneStmt, indexBoxReal, indexBoxImag);
	}
	
	/**
	 * The function to handle the identity stmt which has complex
	 * 
	 * @param body
	 * @param localsMap
	 * @param stmt
	 * @param paramCount
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private int handleIdentityStmt(Body body, HashMap<String, Local> localsMap,
			final Stmt stmt, int paramCount) {
		ValueBox leftOpBox = ((IdentityStmt) stmt).getLeftOpBox();
		ValueBox rightOpBox = ((IdentityStmt) stmt).getRightOpBox();
		Value leftValue = leftOpBox.getValue();
		Value rightValue = rightOpBox.getValue();
		
		// Only parameter identities move; this-references and other identities keep their
		// statements, and paramCount is not advanced for them.
		if(rightValue instanceof ParameterRef) {
			Type rightType = ((ParameterRef)rightValue).getType();
			// A complex parameter becomes two consecutive base-typed parameters. For (int x,
			// complex z) x stays at slot 0, z_real takes slot 1 and z_imag takes slot 2.
			if(ComplexUtils.isComplex(rightType)) {
				if(leftValue instanceof Value){
					/* clone it */
					Stmt cloneStmt = (Stmt)stmt.clone();
					// The clone takes the imaginary part, and its ParameterRef is replaced below
					// with the next slot.
					ValueBox leftOpBoxImagPart = ((IdentityStmt)cloneStmt).getLeftOpBox();
					ValueBox rightOpBoxImagPart = ((IdentityStmt)cloneStmt).getRightOpBox();
					/* real part */
					leftOpBox.setValue(getLocal((Local)leftValue, localsMap, "real"));
					leftOpBoxImagPart.setValue(getLocal((Local)leftValue, localsMap, "imag"));
					// Both new parameter slots use the complex type's base type, matching the
					// split signature produced by handleMethods.
					Type paramType = ComplexUtils.getComplexBaseType(rightType);
					
					/* real part */
					rightOpBox.setValue(new ParameterRef(paramType, paramCount++));
					/* imag part */
					rightOpBoxImagPart.setValue(new ParameterRef(paramType, paramCount++));
					// The imaginary identity follows the real one, keeping parameter identities in
					// slot order.
					body.getUnits().insertAfter(cloneStmt, stmt);
				}
			}
			else if(rightType instanceof ArrayType && ComplexUtils.isComplex((ArrayType)rightType)){
				/* for complex array, do not generate even and odd part, cast it to be the normal double[] or float[] type */
				int numDim = ((ArrayType)rightType).numDimensions;
				// The complex array parameter keeps a single slot but gets the retyped array type
				// that handleMethods gave the replacement signature.
				Type baseType = ComplexUtils.getComplexBaseType((ArrayType)rightType);
				ArrayType arrayType = ArrayType.v(baseType, numDim);
				// Slots come only from the running count, because earlier complex parameters shift it.
				rightOpBox.setValue(new ParameterRef(arrayType, paramCount++));
				
			}else{
				// Non-complex parameters are renumbered too, because a complex parameter earlier
				// in the list shifts their slots.
				rightOpBox.setValue(new ParameterRef(rightType, paramCount++));
			}
		}
		// Returned so the caller can pass the advanced count on to the next identity statement.
		return paramCount;
	}

	/**
	 * Transform region stmt;
	 * 
	 * @param body
	 * @param localsMap
	 * @param stmt
	 */
	private void transformRegionStmt(Body body, HashMap<String, Local> localsMap, final Stmt stmt) {
		// Only ComplexAccessorExpr regions are rewritten; any other region statement is left
		// unchanged.
		Region regionExpr = ((RegionStmt)stmt).getRegionExpr();
		if(regionExpr instanceof ComplexAccessorExpr){
			ComplexAccessorExpr complexAccessor = (ComplexAccessorExpr)regionExpr;
			// The kind is used directly as the getLocal suffix, so it must be "real" or "imag" to
			// find a split local.
			String kind = complexAccessor.getKind();
			Local leftLocal = (Local)complexAccessor.getLeftLocal();
			Value rightValue = complexAccessor.getRightLocal();
			if(rightValue instanceof Constant){
				// A constant operand must be a ComplexConstant; the accessor's class picks which
				// component is copied.
				ComplexConstant cc = (ComplexConstant)rightValue;
				/* real part or imag part */
				rightValue = regionExpr instanceof ComplexRealExpr ? cc.getReal() : cc.getImag(); 
			}else {
				rightValue =  getLocal((Local)rightValue, localsMap, kind);
			}

			Stmt assignStmt = Jimple.v().newAssignStmt(leftLocal, rightValue);
			// The accessor statement is replaced in place by a plain assignment to the left local.
			body.getUnits().swapWith(stmt, assignStmt);
			
		}		
	}


	/**
	 * Transform local variables we have defined;
	 * 
	 * @param body
	 * @param localsMap
	 * @param localsList
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean transformLocalComplex(Body body, HashMap<String, Local> localsMap,
			ArrayList<Local> localsList) {
		// Set when any complex array local is retyped, so the caller rebuilds the locals chain
		// even when the count is unchanged.
		boolean hasComplexArray = false;
		Chain<Local> localsChain = body.getLocals();
		Iterator<Local> origLocalIter = localsChain.iterator();
		while (origLocalIter.hasNext()) {
			Local local = origLocalIter.next();
			// The original complex local is not added to localsList, so it leaves the body once
			// the chain is rebuilt.
			if (ComplexUtils.isComplex(local.getType())) {
				Type baseType = ComplexUtils.getComplexBaseType(local.getType()); 
				// Names use the same suffixes that getLocal builds from "_" plus "real" or "imag",
				// so z becomes z_real and z_imag.
				Local local_real = Jimple.v().newLocal(local.getName() + UNDERSCORE_COMPLEX_REAL, baseType);
				Local local_imag = Jimple.v().newLocal(local.getName() + UNDERSCORE_COMPLEX_IMAG, baseType);
				localsList.add(local_real);
				localsList.add(local_imag);
				localsMap.put(local_real.getName(), local_real);
				localsMap.put(local_imag.getName(), local_imag);
			}else if(local.getType() instanceof ArrayType){
				ArrayType arrayType = (ArrayType)local.getType();
				if(ComplexUtils.isComplex(arrayType)){
					Type baseType = ComplexUtils.getComplexBaseType(arrayType);
					ArrayType arrType = ArrayType.v(baseType, arrayType.numDimensions);
					// Retyped in place, so statements already referring to this local keep working
					// with the interleaved base-type array.
					local.setType(arrType);
					hasComplexArray = true;
					// Only one-dimensional arrays are recorded, so lengthof is halved only for
					// them.
					if(arrayType.numDimensions == 1){
						complexArrayRefSet.add(local);
					}
				}
				localsList.add(local);
			}else{
				localsList.add(local);
			}
		}
		return hasComplexArray;
	}

	/**
	 * Deal with the binary operations stmts.
	 * 
	 * @param binopExpr
	 * @param rightOpBox
	 * @param rightOpBoxImag
	 * @param stmt
	 * @param body
	 * @param lg
	 * @param localsMap
	 */
	private void handleBinOp(AbstractBinopExpr binopExpr,
			ValueBox rightOpBox, ValueBox rightOpBoxImag, final Stmt stmt, Body body, LocalGenerator lg, HashMap<String, Local> localsMap) {
		// The operands are named a+bi (op1) and c+di (op2); each is either a complex local, read
		// through its split locals, or a complex constant.
		Value op1 = binopExpr.getOp1();
		Value op2 = binopExpr.getOp2();
		Value aVal, bVal, cVal, dVal;
		if(op1 instanceof Local){
			aVal = getLocal((Local)op1, localsMap, "real");
			bVal = getLocal((Local)op1, localsMap, "imag");
		}else if(ComplexUtils.isComplexConstant(op1)){
			ComplexConstant constant = (ComplexConstant)op1;
			aVal = constant.getReal();
			bVal = constant.getImag();
		}else{
			throw new RuntimeException("Unsupport binop: " + op1);
		}

		if(op2 instanceof Local){
			cVal = getLocal((Local)op2, localsMap, "real");
			dVal = getLocal((Local)op2, localsMap, "imag");
		}else if(ComplexUtils.isComplexConstant(op2)){
			ComplexConstant doubleConstant = (ComplexConstant)op2;
			cVal = doubleConstant.getReal();
			dVal = doubleConstant.getImag();
		}else{
			throw new RuntimeException("Unsupport binop: " + op2);
		}

		// Temporaries take the type of the real part of op1, which is the base type.
		Type type = aVal.getType();
		if(binopExpr instanceof AddExpr){
			// (a+bi)+(c+di): t1 = a+c and t2 = b+d. These are computed before the statement, so
			// the real and imaginary statements only copy them.
			Local t1Local = lg.generateLocal(type);
			Local t2Local = lg.generateLocal(type);

			Stmt acRealStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newAddExpr(aVal, cVal));
			body.getUnits().insertBefore(acRealStmt, stmt);

			Stmt acImagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newAddExpr(bVal, dVal));
			body.getUnits().insertBefore(acImagStmt, stmt);

			rightOpBox.setValue(t1Local);
			rightOpBoxImag.setValue(t2Local);
		}else if(binopExpr instanceof SubExpr) {
			Local t1Local = lg.generateLocal(type);
			Local t2Local = lg.generateLocal(type);

			Stmt acRealStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newSubExpr(aVal, cVal));
			body.getUnits().insertBefore(acRealStmt, stmt);

			Stmt acImagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newSubExpr(bVal, dVal));
			body.getUnits().insertBefore(acImagStmt, stmt);

			rightOpBox.setValue(t1Local);
			rightOpBoxImag.setValue(t2Local);
		}else if(binopExpr instanceof MulExpr) {
			// (a+bi)(c+di) = (ac-bd) + (bc+ad)i. For (1+2i)(3+4i): t1 = 3, t2 = 8, t1 = -5, then
			// t2 = 6, t3 = 4, t2 = 10.
			Local t1Local = lg.generateLocal(type);
			Local t2Local = lg.generateLocal(type);
			Local t3Local = lg.generateLocal(type);

			Stmt acMulStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newMulExpr(aVal, cVal));
			body.getUnits().insertBefore(acMulStmt, stmt);

			Stmt bdMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, dVal));
			body.getUnits().insertBefore(bdMulStmt, stmt);

			// The real part is finished in t1 before t2 is reused for bc, so the order of these
			// steps matters.
			Stmt realStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newSubExpr(t1Local, t2Local));
			body.getUnits().insertBefore(realStmt, stmt);

			Stmt bcMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, cVal));
			body.getUnits().insertBefore(bcMulStmt, stmt);

			Stmt adMulStmt = Jimple.v().newAssignStmt(t3Local, Jimple.v().newMulExpr(aVal, dVal));
			body.getUnits().insertBefore(adMulStmt, stmt);

			Stmt imagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newAddExpr(t2Local, t3Local));
			body.getUnits().insertBefore(imagStmt, stmt);

			rightOpBox.setValue(t1Local);
			rightOpBoxImag.setValue(t2Local);
		}else if(binopExpr instanceof DivExpr) {
			// (a+bi)/(c+di) = ((ac+bd) + (bc-ad)i)/(c*c+d*d), with t4 holding the denominator.
			Local t1Local = lg.generateLocal(type);
			Local t2Local = lg.generateLocal(type);
			Local t3Local = lg.generateLocal(type);
			Local t4Local = lg.generateLocal(type);

			// When d is a literal zero the divisor is real, so each part is divided by c directly,
			// as in (4+6i)/2 giving 2+3i.
			if(dVal instanceof DoubleConstant && ((DoubleConstant)dVal).value == 0 || 
					dVal instanceof FloatConstant && ((FloatConstant)dVal).value == 0){	
				Stmt acDivStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newDivExpr(aVal, cVal));
				body.getUnits().insertBefore(acDivStmt, stmt);

				Stmt bcDivStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newDivExpr(bVal, cVal));
				body.getUnits().insertBefore(bcDivStmt, stmt);

			}else{
				// For (1+2i)/(3+4i): t4 = 9+16 = 25, the real part is (3+8)/25 = 0.44 and the
				// imaginary part is (6-4)/25 = 0.08.
				Stmt ccMulStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newMulExpr(cVal, cVal));
				body.getUnits().insertBefore(ccMulStmt, stmt);

				Stmt ddMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(dVal, dVal));
				body.getUnits().insertBefore(ddMulStmt, stmt);

				Stmt ccddStmt = Jimple.v().newAssignStmt(t4Local, Jimple.v().newAddExpr(t1Local, t2Local));
				body.getUnits().insertBefore(ccddStmt, stmt);

				Stmt acMulStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newMulExpr(aVal, cVal));
				body.getUnits().insertBefore(acMulStmt, stmt);

				Stmt bdMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, dVal));
				body.getUnits().insertBefore(bdMulStmt, stmt);

				Stmt acbdStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newAddExpr(t1Local, t2Local));
				body.getUnits().insertBefore(acbdStmt, stmt);

				// t1 is overwritten with the final real part only after t4 has been computed from
				// the old t1 and t2.
				Stmt realStmt = Jimple.v().newAssignStmt(t1Local, Jimple.v().newDivExpr(t1Local, t4Local));
				body.getUnits().insertBefore(realStmt, stmt);

				Stmt bcMulStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newMulExpr(bVal, cVal));
				body.getUnits().insertBefore(bcMulStmt, stmt);

				Stmt adMulStmt = Jimple.v().newAssignStmt(t3Local, Jimple.v().newMulExpr(aVal, dVal));
				body.getUnits().insertBefore(adMulStmt, stmt);

				Stmt bcadStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newSubExpr(t2Local, t3Local));
				body.getUnits().insertBefore(bcadStmt, stmt);

				Stmt imagStmt = Jimple.v().newAssignStmt(t2Local, Jimple.v().newDivExpr(t2Local, t4Local));
				body.getUnits().insertBefore(imagStmt, stmt);
			}

			rightOpBox.setValue(t1Local);
			rightOpBoxImag.setValue(t2Local);
		}else if(binopExpr instanceof JEqExpr || binopExpr instanceof JNeExpr){
			// Equality of complex values becomes a test of one combined value; the condition is
			// rewritten in place and no imaginary box is used.
			Local t1Local = lg.generateLocal(ByteType.v());
			Local t2Local = lg.generateLocal(ByteType.v());
			Local resLocal = lg.generateLocal(ByteType.v());
			Local cmpLocal = lg.generateLocal(ByteType.v());
			ValueBox op1Box = binopExpr.getOp1Box();
			ValueBox op2Box = binopExpr.getOp2Box();
			// A cmpl result is 0 only when the two parts are equal, and otherwise -1 or 1.
			Expr ce = Jimple.v().newCmplExpr(aVal, cVal);
			Stmt acRealStmt = Jimple.v().newAssignStmt(t1Local, ce);
			body.getUnits().insertBefore(acRealStmt, stmt);

			ce = Jimple.v().newCmplExpr(bVal, dVal);
			Stmt acImagStmt = Jimple.v().newAssignStmt(t2Local, ce);
			body.getUnits().insertBefore(acImagStmt, stmt);

			// OR of two cmpl results is 0 exactly when both are 0: 0|0 = 0, while 1|0, -1|0 and
			// 1|-1 are all nonzero.
			ce = Jimple.v().newOrExpr(t1Local, t2Local);
			Stmt andStmt = Jimple.v().newAssignStmt(resLocal, ce);
			body.getUnits().insertBefore(andStmt, stmt);

			// The original == or != operator is kept and now compares the combined value with
			// zero, so its sense is unchanged.
			IntConstant cst = IntConstant.v(0);
			Stmt trueStmt = Jimple.v().newAssignStmt(cmpLocal, cst);
			body.getUnits().insertBefore(trueStmt, stmt);

			op1Box.setValue(resLocal);
			op2Box.setValue(cmpLocal);
		}else{
			throw new RuntimeException("Unsupport binop expr: " + binopExpr);
		}
	}


	/**
	 * Get the corresponding local
	 * 
	 * @param local
	 * @param localsMap
	 * @param suffix
	 * @return
	 */
	private Local getLocal(Local local, HashMap<String, Local> localsMap, String suffix) {
		// Builds the lookup key as name plus "_" plus suffix, for example z with "imag" gives
		// "z_imag"; an unsplit local has no entry and aborts the transformation.
		String name = local.getName() + "_" + suffix;
		Local newLocal = localsMap.get(name);
		if(newLocal != null){
			return newLocal;
		}
		throw new RuntimeException("Unrecognized local: " + local);
	}

	/**
	 * Check if a statement has complex
	 * 
	 * @param stmt
	 * @return
	 */
	private boolean hasComplex(Stmt stmt){
		// Scans the values a statement reads, then the values it writes, then the invoked method,
		// and ORs together any evidence of complex data.
		boolean hasComplex = false;
		for (Iterator<ValueBox> usesIter = stmt.getUseBoxes().iterator(); usesIter
				.hasNext();) {
			final ValueBox valueBox = usesIter.next();
			final Value value = valueBox.getValue();
			// Complex array locals were already retyped before this walk, so for locals only
			// scalar complex types are found here.
			if (value instanceof Local || value instanceof SootFieldRef) {
				Type type = ((Local)value).getType();
				if(type instanceof ArrayType){
					hasComplex |= ComplexUtils.isComplex((ArrayType)type);
				}else{
					hasComplex |= ComplexUtils.isComplex(type);
				}
			}else if (value instanceof NewArrayExpr) {
				// The allocation's own base type still shows complex even though the destination
				// local was retyped, so this is how complex array allocations are found.
				NewArrayExpr newArrayExpr = (NewArrayExpr)value;
				Type baseType = newArrayExpr.getBaseType();
				hasComplex |= ComplexUtils.isComplex(baseType);
			}else if(value instanceof NewMultiArrayExpr){
				NewMultiArrayExpr newMultiArrExpr = (NewMultiArrayExpr)value;
				// For a multi-dimensional allocation the element type is read from the array
				// type's baseType.
				Type baseType = newMultiArrExpr.getBaseType().baseType;
				hasComplex |= ComplexUtils.isComplex(baseType);
			}else if (value instanceof FieldRef) {
				Type type = ((FieldRef)value).getFieldRef().type();
				hasComplex |= ComplexUtils.isComplex(type);
				if(type instanceof ArrayType){
					hasComplex |= ComplexUtils.isComplex((ArrayType)type);
				}
			}else if (value instanceof HjArrayViewConstructor) {
				// Enhanced array views are checked with their own ComplexUtils test.
				Type arrType = value.getType();
				hasComplex |= ComplexUtils.isComplexArrayView(arrType);
			}else if (ComplexUtils.isComplex(value)){ // check complex type
				hasComplex |= true;
			}else if (value instanceof ParameterRef) { // check ParameterRef
				Type type = ((ParameterRef)value).getType();
				hasComplex |= ComplexUtils.isComplex(type);
				if(type instanceof ArrayType){
					hasComplex |= ComplexUtils.isComplex((ArrayType)type);
				}
			}
		}

		for (Iterator<ValueBox> defsIter = stmt.getDefBoxes().iterator(); defsIter
				.hasNext();) {
			final ValueBox valueBox = defsIter.next();
			final Value value = valueBox.getValue();
			// Writes are checked too, so a statement that only stores into a complex local is
			// still rewritten.
			if (value instanceof Local) {
				Type type = ((Local)value).getType();
				hasComplex |= ComplexUtils.isComplex(type);
			}else if (value instanceof ArrayRef) {
			}else if (value instanceof FieldRef) {
				Type type = ((FieldRef)value).getFieldRef().type();
				hasComplex |= ComplexUtils.isComplex(type);
				if(type instanceof ArrayType){
					hasComplex |= ComplexUtils.isComplex((ArrayType)type);
				}
			}else if(value instanceof HjArrayAccess) {
			}
			else {
				// Any other kind of destination aborts, so an unexpected statement form is never
				// silently left unsplit.
				throw new RuntimeException("Unsupport def value: " + value.getClass().getName() + " in: " + stmt);
			}
		}
		
		
		// A call to a method registered in methodMap is always rewritten, which covers calls whose
		// only complex arguments are already-retyped arrays.
		if(stmt.containsInvokeExpr()) {
			SootMethodRef methodRef = stmt.getInvokeExpr().getMethodRef();
			if(methodRef != null && methodMap.containsKey(methodRef.getSignature())) {
				hasComplex = true;
			}
		}
		return hasComplex;
	}

	/**
	 * Maps an original method's string form to its replacement with split parameters; filled by
	 * handleMethods and read by hasComplex and buildInvoke.
	 */
	private HashMap<String, SootMethod> methodMap = new HashMap<String, SootMethod>();
	/**
	 * Originals to drop from the class currently handled by handleMethods; emptied after each
	 * class.
	 */
	private HashMap<String, SootMethod> removeMethodMap = new HashMap<String, SootMethod>();
	/**
	 * Records each original field that buildField has replaced, keyed by the original field's
	 * string form.
	 */
	private HashMap<String, SootField> removeFieldMap = new HashMap<String, SootField>();
	
	/**
	 * Caches keyed by the original field's string form, so each field is split only once across
	 * all bodies; complex array fields have an entry only in realFieldMap.
	 */
	private HashMap<String, SootField> realFieldMap = new HashMap<String, SootField>();
	private HashMap<String, SootField> imagFieldMap = new HashMap<String, SootField>();
	private ArrayList<SootField> removedFields = new ArrayList<SootField>();
	/**
	 * One-dimensional complex array locals of the current body, whose lengthof results are halved.
	 */
	private HashSet<Local> complexArrayRefSet = new HashSet<Local>();
	public static final boolean COMPLEX_LOGGER = false;
	public static final String UNDERSCORE_COMPLEX_REAL = "_real";
	public static final String UNDERSCORE_COMPLEX_IMAG = "_imag";
	public static final String COMPLEX_REAL = "real";
	public static final String COMPLEX_IMAG = "imag";

	/**
	 * build invoke to pass argument passing
	 * 
	 * @param invokeExpr
	 * @param localsMap
	 * @return
	 */
	protected InvokeExpr buildInvoke(InvokeExpr invokeExpr, HashMap<String, Local> localsMap) {
		// build invoke expr
		SootMethodRef methodRef = invokeExpr.getMethodRef();
		// No method reference means nothing to rebuild; null tells the caller to keep the original
		// expression.
		if(methodRef == null){
			return null;
		}
		String methodSignature = methodRef.getSignature();
		// The replacement must already be registered, so handleMethods has to run before any body
		// calling a rewritten method is transformed.
		SootMethod method = methodMap.get(methodSignature);
		if (method == null) {
			throw new RuntimeException(
					"Complex transformation error: can't resolve method "
							+ methodSignature);
		}
		if (invokeExpr instanceof InstanceInvokeExpr) {
			InstanceInvokeExpr instanceInvokeExpr = (InstanceInvokeExpr)invokeExpr;
			Local baseLocal = (Local) instanceInvokeExpr.getBase();
			List<Value> params = new ArrayList<Value>();
			for (Iterator<Value> argsIter = instanceInvokeExpr.getArgs().iterator(); argsIter.hasNext();) {
				Value argValue = argsIter.next();
				// A complex local argument z expands to z_real and z_imag, in that order, matching
				// the two parameter slots of the replacement.
				if (argValue instanceof Local || argValue instanceof SootFieldRef) {
					Type type = ((Local)argValue).getType();
					if(ComplexUtils.isComplex(type)){
						params.add(getLocal((Local)argValue, localsMap, "real"));
						params.add(getLocal((Local)argValue, localsMap, "imag"));
					}else{
						params.add(argValue);
					}
				} else if (ComplexUtils.isComplexConstant(argValue)) {
					ComplexConstant constant = (ComplexConstant)argValue;
					params.add(constant.getReal());
					params.add(constant.getImag());
				} else {
					params.add(argValue);
				}
			}
			// The invoke kind of the original call is kept; anything that is neither virtual nor
			// special is rebuilt as an interface call.
			if (instanceInvokeExpr instanceof VirtualInvokeExpr){
				invokeExpr = Jimple.v().newVirtualInvokeExpr(baseLocal, method.makeRef(), params);
			}else if (instanceInvokeExpr instanceof SpecialInvokeExpr) {
				invokeExpr = Jimple.v().newSpecialInvokeExpr(baseLocal, method.makeRef(), params);
			}else{
				invokeExpr = Jimple.v().newInterfaceInvokeExpr(baseLocal, method.makeRef(), params);
			}
			return invokeExpr;
		}else if (invokeExpr instanceof StaticInvokeExpr) {
			return handleStaticInvokeExpr(invokeExpr, localsMap, method);
		}else {
			// Other invoke kinds are not rewritten; null tells the caller to keep the original
			// expression.
			System.out.println("no not virtual invoke");
			return null;
		}
	}

	/**
	 * Deal with the invoke expr
	 * 
	 * @param invokeExpr
	 * @param localsMap
	 * @param method
	 * @return
	 */
	@SuppressWarnings("static-access")
	private InvokeExpr handleStaticInvokeExpr(InvokeExpr invokeExpr, HashMap<String, Local> localsMap, SootMethod method) {
		// Same argument expansion as the instance branch of buildInvoke, but there is no base
		// object.
		StaticInvokeExpr staticInvokeExpr = (StaticInvokeExpr)invokeExpr;
		List<Value> params = new ArrayList<Value>();
		for (Iterator<Value> argsIter = staticInvokeExpr.getArgs().iterator(); argsIter.hasNext();) {
			Value argValue = argsIter.next();
			if (argValue instanceof Local || argValue instanceof SootFieldRef) {
				Type type = ((Local)argValue).getType();
				if(ComplexUtils.isComplex(type)){
					params.add(getLocal((Local)argValue, localsMap, "real"));
					params.add(getLocal((Local)argValue, localsMap, "imag"));
				}else{
					params.add(argValue);
				}
			} else if (argValue instanceof ComplexConstant) {
				ComplexConstant constant = (ComplexConstant)argValue;
				params.add(constant.getReal());
				params.add(constant.getImag());
			} else {
				params.add(argValue);
			}
		}
		return Jimple.v().newStaticInvokeExpr(method.makeRef(), params);
	}

	/**
	 * Build the enhanced field.
	 * 
	 * @param fieldRef
	 * @param subscript
	 * @return
	 */
	private SootField buildField(SootFieldRef fieldRef, String subscript){
		// Caches are keyed by the resolved field's string form, so references to one field through
		// different refs share one replacement.
		SootField field = fieldRef.resolve();
		Type fieldType = field.getType();
		String fieldToString = field.toString();
		SootField realField, imagField;
		if(!realFieldMap.containsKey(fieldToString)){
			// New fields are added to the class that declares the field reference, next to the
			// original, which cleanClass removes later.
			SootClass declClass = fieldRef.declaringClass();
			if(ComplexUtils.isComplex(fieldType)){
				Type fieldJavaType = ComplexUtils.getComplexBaseType(fieldType);
				// Split fields copy the original modifiers, so a static field yields static parts.
				realField = new SootField(field.getName() + UNDERSCORE_COMPLEX_REAL, fieldJavaType,field.getModifiers());
				imagField = new SootField(field.getName() + UNDERSCORE_COMPLEX_IMAG, fieldJavaType,field.getModifiers());
				declClass.addField(realField);
				declClass.addField(imagField);
				realFieldMap.put(fieldToString, realField);
				imagFieldMap.put(fieldToString, imagField);
				removeFieldMap.put(fieldToString, field);
			}else{
				if(fieldType instanceof ArrayType){
					ArrayType arrayType = (ArrayType)fieldType;
					int numDim = arrayType.numDimensions;
					if(ComplexUtils.isComplex(arrayType)){
						Type complexBaseType = ComplexUtils.getComplexBaseType(arrayType);
						// The replacement array field keeps the original name and changes only its
						// element type.
						SootField arrayField	= new SootField(field.getName(), ArrayType.v(complexBaseType,numDim),field.getModifiers());
						declClass.addField(arrayField);
						realFieldMap.put(fieldToString, arrayField);
						removeFieldMap.put(fieldToString, field);
						// Returns before subscript is read, so array fields may be requested with
						// a null subscript.
						return arrayField;
					}else{
						throw new RuntimeException("Wrong array field type: " + arrayType.baseType);
					}
				}else{
					throw new RuntimeException("Wrong type: " + fieldType);
				}
			}
		}else{ // already contains
			realField = realFieldMap.get(fieldToString);
			imagField = imagFieldMap.get(fieldToString);
			// A missing imaginary entry marks a cached array field, which has only one
			// replacement.
			if(imagField == null) {
				return realField;
			}
		}
		
		// Any subscript that does not start with "real" selects the imaginary field.
		if(subscript.startsWith(COMPLEX_REAL)){
			return realField;
		}else{
			return imagField;
		}
	}
	
	/**
	 * Change the complex type method's name and set the new signature.
	 * 
	 * @param it
	 */
	public void handleMethods(Iterator<SootClass> it) {
		// Methods are collected first and added or removed only after each class's iteration
		// finishes, so the method iterator is never disturbed while it runs.
		ArrayList<SootMethod> newMethodList = new ArrayList<SootMethod>();
		ArrayList<SootMethod> removeMethodList = new ArrayList<SootMethod>();
		
		for(;it.hasNext();){
			newMethodList.clear();
			removeMethodList.clear();
			SootClass checkClass = it.next();
			Iterator<SootMethod> mIt = checkClass.methodIterator();
			while (mIt.hasNext()) {
				SootMethod method = mIt.next();
				boolean hasComplex = false;
				// Methods returning a complex value get no replacement and are only removed.
				if (ComplexUtils.isComplex(method.getReturnType())) {
					removeMethodList.add(method);
				} else {
					Iterator origParamTypes = method.getParameterTypes().iterator();
					ArrayList<Type> paramTypes = new ArrayList<Type>();
					while (origParamTypes.hasNext()) {
						Type type = (Type)origParamTypes.next();
						// A complex parameter of base type B becomes two B parameters, so
						// foo(complex z, int n) becomes fooGenComplexStub(B, B, int).
						if (ComplexUtils.isComplex(type)) {
							Type baseType = ComplexUtils.getComplexBaseType(type);
							paramTypes.add(baseType);
							paramTypes.add(baseType);
							hasComplex = true;
						} else {
							// Complex array parameters keep one slot and their dimension count,
							// with the element type changed to the base type.
							if(type instanceof ArrayType){
								ArrayType arrayType = (ArrayType)type;
								if(ComplexUtils.isComplex(arrayType)){
									Type baseType = ComplexUtils.getComplexBaseType(arrayType);
									paramTypes.add(ArrayType.v(baseType, arrayType.numDimensions));
									hasComplex = true;
								}else{
									paramTypes.add(type);
								}
							}else{
								paramTypes.add(type);
							}
						}
					}
					// Only array return types are retyped here; complex scalar returns were
					// already routed to removal.
					Type retType = method.getReturnType();
					if(retType instanceof ArrayType){
						ArrayType arrayType = (ArrayType)retType;
						if(ComplexUtils.isComplex(arrayType)){
							Type baseType = ComplexUtils.getComplexBaseType(arrayType);
							retType = ArrayType.v(baseType, arrayType.numDimensions);
							hasComplex = true;
						}
					}
					if (hasComplex) {
						String newMthName = method.getName();
						// Constructors keep their name because a constructor must be named <init>;
						// their new parameter list alone distinguishes them from the original.
						if(!method.isConstructor()){
							newMthName = newMthName + "GenComplexStub";
						}
						SootMethod newMethod = new SootMethod(newMthName, paramTypes, retType, method.getModifiers());
						// The body is moved from the original only when the new method is
						// concrete, so abstract and native methods get no body.
						if(newMethod.isConcrete()){
							newMethod.setActiveBody(method.retrieveActiveBody());
						}
						// Registered under the original's string form, which buildInvoke later
						// looks up by the call's method signature.
						methodMap.put(method.toString(), newMethod);
						removeMethodMap.put(method.toString(), method);
						newMethodList.add(newMethod);
					}
				}
			}
			
			// Replacements are added before the originals are removed, while the class still holds
			// both.
			Iterator<SootMethod> nmIt = newMethodList.iterator();
			while(nmIt.hasNext()){
				SootMethod newMethod = nmIt.next();
				checkClass.addMethod(newMethod);
			}
			
			Iterator<SootMethod> rmIt = removeMethodList.iterator();
			while(rmIt.hasNext()){
				SootMethod removeMethod = rmIt.next();
				// A failed removal of a complex-returning method is ignored, and processing
				// continues with the other removals.
				try{
					checkClass.removeMethod(removeMethod);
				}catch(Exception e){
				}
				
			}
			
			// Removes every original that got a replacement in this class.
			Object[] methods = removeMethodMap.values().toArray();
			for(int i = 0; i < methods.length; i++){
				SootMethod tmpMethod = (SootMethod)methods[i];
				checkClass.removeMethod(tmpMethod);
			}
			// Emptied per class so the next class does not try to remove methods it never
			// declared.
			removeMethodMap.clear();
		}
	}
	
	/* 
	 * Inline all method's with complex return type
	 */
	public boolean inlineComplex(Iterator<SootClass> it) {
		// Returns whether any site was inlined.
		boolean hasInlining = false;
		for (;it.hasNext();) {
			SootClass checkClass = it.next();
			Iterator<SootMethod> mIt = checkClass.methodIterator();
			while (mIt.hasNext()) {
				SootMethod method = mIt.next();
				if(!method.isConcrete()){
					continue;
				}
				Body body = method.retrieveActiveBody();
				// A snapshot is needed because inlining replaces the call statement with the
				// callee's code.
				Iterator<Unit> unitIt = body.getUnits().snapshotIterator();
				while (unitIt.hasNext()) {
					final Stmt stmt = (Stmt) unitIt.next();
					if (stmt.containsInvokeExpr()) {
						SootMethod calleeMethod = null;
						// A callee that cannot be resolved is treated as absent, and its site is
						// skipped.
						try {
							calleeMethod = stmt.getInvokeExpr().getMethod();
						} catch (Exception e) {
							calleeMethod = null;
						}
						if (calleeMethod != null) {
							Type returnType = calleeMethod.getReturnType();
							// Only calls whose callee returns a complex value are inlined, which
							// removes complex return values from call sites.
							if (ComplexUtils.isComplex(returnType)) {
								SiteInliner.inlineSite(calleeMethod, stmt, method);
								hasInlining = true;
							}
						}
					}
				}
			}
		}
		return hasInlining;
	}
	
	/**
	 * Remove all fields with complex numbers.
	 * 
	 * @param it
	 */
	@SuppressWarnings("unchecked")
	public void cleanClass(Iterator<SootClass> it){
		for (;it.hasNext();) {
			SootClass checkClass = it.next();
			// A snapshot is used because fields are removed from the same chain during iteration.
			Iterator<SootField> it2 = checkClass.getFields().snapshotIterator();
			while(it2.hasNext()){
				SootField field = it2.next();
				Type type = field.getType();
				// Fields of complex type and fields of complex array type are both dropped,
				// leaving only the replacements that buildField added.
				if(ComplexUtils.isComplex(type)){
					checkClass.removeField(field);
				}else if(type instanceof ArrayType && ComplexUtils.isComplex((ArrayType)type)){
					checkClass.removeField(field);
				}
			}
		}
	}

}

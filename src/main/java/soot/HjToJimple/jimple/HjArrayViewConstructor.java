/*
 * Describes creating an array view over a base array, an offset and a region, and lowers it into
 * Jimple. The lowering is a new of the runtime array-view class followed by a special invoke of
 * the constructor whose parameter types are the array type of that class, the offset type and the
 * region local's type. The three operands are kept in boxes and reported as uses. getArgs returns
 * them in that same order, which is also the constructor's parameter order.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import soot.ArrayType;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.utils.ArrayViewUtils;
import soot.HjToJimple.util.Region_c;
import soot.Local;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.internal.ImmediateBox;

public class HjArrayViewConstructor extends HjAbstractArrayOper implements HjArrayOper {
    protected ValueBox baseArray;
    protected ValueBox offset;
    /**
     * Wraps the region value; its local value is passed as the third constructor argument.
     */
    protected Region_c region;
    /**The type of array view to return*/
    protected SootClass runtimeArrayViewClass;

    /**
     * Sets only the region; the base array, the offset and the runtime class stay null.
     */
    public HjArrayViewConstructor(soot.HjToJimple.util.Region c) {
        this.region = (Region_c) c;
    }

    public HjArrayViewConstructor(Value baseArray, Value offset, Value region, SootClass rtClass) {
        this.baseArray = new ImmediateBox(baseArray);
        this.offset = new ImmediateBox(offset);
        this.region = new Region_c(region);
        this.runtimeArrayViewClass = rtClass;
    }

    private HjArrayViewConstructor(ValueBox baseArray, ValueBox offset, Region_c region, SootClass rtClass) {
        this.baseArray = baseArray;
        this.offset = offset;
        this.region = region;
        this.runtimeArrayViewClass = rtClass;
    }

    public Object clone() {
        // The copy receives the same boxes and the same region object as this one, not copies of
        // them.
        return new HjArrayViewConstructor(baseArray, offset, region, runtimeArrayViewClass);
    }

    @SuppressWarnings("rawtypes")
    public List getUseBoxes() {
        ArrayList useBoxesList = new ArrayList();

        // When the region value has nested uses, those are listed instead of its own box;
        // otherwise the box itself is listed.
        ValueBox distVB = region.getLocalValueBox();
        List valUseBoxes = distVB.getValue().getUseBoxes();

        if (valUseBoxes.size() == 0) {
            useBoxesList.add(distVB);
        } else {
            useBoxesList.addAll(valUseBoxes);
        }

        // Each operand box is listed before the values used inside it.
        useBoxesList.add(baseArray);
        useBoxesList.addAll(baseArray.getValue().getUseBoxes());
        useBoxesList.add(offset);
        useBoxesList.addAll(offset.getValue().getUseBoxes());

        return useBoxesList;
    }

    public List getDefBoxes() {
        return Collections.emptyList();
    }

    public Stmt generateStmt() {
        return generateStmt(null);
    }

    public List<Stmt> generateStmts(LocalGenerator lg) {
        return generateStmts(null, lg);
    }

    /**
     * With retValue set, emits three statements, e.g. $r = new C; specialinvoke $r.<init>(base,
     * off, reg); retValue = $r. With a null retValue the last one is left out and only the fresh
     * local holds the view.
     */
    public List<Stmt> generateStmts(Value retValue, LocalGenerator lg) {
        ArrayList<Stmt> stmts = new ArrayList<Stmt>();

        SootMethod ccall = getArrayViewConstructor();

        List parameterList = getArgs();

        RefType arrayViewType = runtimeArrayViewClass.getType();

        Local arrayViewInstance = generateConstructorCall(lg, stmts, arrayViewType, ccall, parameterList);

        if (retValue != null) {
            stmts.add(Jimple.v().newAssignStmt(retValue, arrayViewInstance));
        }

        return stmts;
    }

    private Local generateConstructorCall(LocalGenerator lg, ArrayList<Stmt> stmts, RefType arrayViewType, SootMethod ccall, List parameterList) {
        // The new object goes into a fresh local so the constructor can be invoked on it before it
        // is assigned anywhere else.
        Local runtimeArrayViewType = lg.generateLocal(arrayViewType);
        Stmt assignStmt = Jimple.v().newAssignStmt(runtimeArrayViewType, Jimple.v().newNewExpr(arrayViewType));
        stmts.add(assignStmt);

        InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(runtimeArrayViewType, ccall.makeRef(), parameterList));
        stmts.add(invokeStmt);
        return runtimeArrayViewType;
    }

    /** This is used to return the array view constructor for the appropriate arrayview with base type baseArray is.
     * @return a SootMethod object representing the constructor for the arrayview */
    protected SootMethod getArrayViewConstructor() {
        // Retrieve the base type of the arrayView we want to construct
        ArrayType baseArrayType = ArrayViewUtils.getHjArrayViewRuntimeBaseType(runtimeArrayViewClass.getType()).getArrayType();

        // Array view constructors take (base array, offset, region)
        Type offsetType = offset.getValue().getType();
        Type regionType = region.getLocalValue().getType();

        List<Type> parameterType = new ArrayList<Type>();
        parameterType.add(baseArrayType);
        parameterType.add(offsetType);
        parameterType.add(regionType);

        // Looks the constructor up by name and exact parameter list, so the first parameter type
        // comes from the runtime class through ArrayViewUtils, not from the type of the base array
        // value.
        return runtimeArrayViewClass.getMethod(SootMethod.constructorName, parameterType);
    }

    @Override
    public Value getArg(int index) {
        return (Value) getArgs().get(index);
    }

    @Override
    public int getArgCount() {
        return getArgs().size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List getArgs() {
        // Builds a new list on every call, so getArg and getArgCount rebuild it too, and changing
        // the returned list does not reach the boxes.
        List<Value> l = new ArrayList<Value>();
        l.add(baseArray.getValue());
        l.add(offset.getValue());
        l.add(region.getLocalValue());
        return l;
    }

    @Override
    public String toString() {
        // Prints the boxes themselves, so the text depends on the boxes' toString rather than
        // directly on their values.
        return "new arrayView(" + baseArray + "," + offset + "," + region + ")";
    }

    public Type getType() {
        // The result type is always the runtime array-view class, whatever the base array's type.
        return runtimeArrayViewClass.getType();
    }
}

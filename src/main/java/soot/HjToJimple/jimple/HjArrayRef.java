/*
 * Represents an array access whose indices come from a Point rather than a single index value. It
 * acts as a Jimple array reference but cannot be visited or lowered to Baf directly. Reads and
 * writes are expanded instead by genLeftOpStmts and genRightOpStmts into calls built by
 * HjMethodFactory, which first copy a non-Local base or value into a fresh local. The single-index
 * ArrayRef accessors all map to the first index of the point, and getType passes the base's
 * element type through ArrayViewUtils.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.ArrayType;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.factory.HjMethodFactory;
import soot.HjToJimple.jimple.utils.ArrayViewUtils;
import soot.HjToJimple.util.HjObject;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.Point;
import soot.Local;
import soot.NullType;
import soot.Type;
import soot.Unit;
import soot.UnitPrinter;
import soot.UnknownType;
import soot.Value;
import soot.ValueBox;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.JimpleToBafContext;
import soot.jimple.Stmt;
import soot.jimple.internal.JArrayRef;
import soot.util.Switch;

@SuppressWarnings("serial")
public class HjArrayRef extends JArrayRef {
    /**
     * Holds every index of the access, in order; the inherited index box is not used to hold an
     * index.
     */
    protected Point point;

    public HjArrayRef(Value base, Point point) {
        // The superclass index box is given null, so toString falls back to printing the point
        // while that box stays null.
        super(new HjValueBox(base), null);
        this.point = point;
    }

    @Override
    public Object clone() {
        // Copies the base only when Jimple needs a copy, and pairs it with a clone of the point
        // taken through its HjObject view.
        return new HjArrayRef(Jimple.cloneIfNecessary(this.getBase()), (Point) ((HjObject) point).clone());
    }

    /** returns true if o is an ArrayRef with an equivalent base and
     * an equivalent index; for two HjArrayRefs, every index of the point counts. */
    @Override
    public boolean equivTo(Object o) {
        // Two HjArrayRefs match only when their bases are equivalent, they have the same number of
        // indices, and each pair of indices is equivalent; a[i,j] and a[i] differ by count alone.
        if (o instanceof HjArrayRef) {
            List<HjValueBox> indexBoxes = point.getIndexBoxes();
            List<HjValueBox> otherBoxes = ((HjArrayRef) o).point.getIndexBoxes();
            if (!getBase().equivTo(((HjArrayRef) o).getBase()) || indexBoxes.size() != otherBoxes.size())
                return false;
            for (int i = 0; i < indexBoxes.size(); i++)
                if (!indexBoxes.get(i).getValue().equivTo(otherBoxes.get(i).getValue()))
                    return false;
            return true;
        }
        // Against a plain ArrayRef, only the first index of the point is compared.
        if (o instanceof ArrayRef) {
            ArrayRef other = (ArrayRef) o;
            return getBase().equivTo(other.getBase()) && getIndex().equivTo(other.getIndex());
        }
        return false;
    }

    @Override
    public int equivHashCode() {
        // Combines the base hash with the hash of the first index only, so refs that differ only
        // in later indices get the same hash.
        return getBase().equivHashCode() * 101 + getIndex().equivHashCode() + 18;
    }

    @Override
    public String toString() {
        if (indexBox != null) {
            return "HjArrayRef: " + baseBox.getValue().toString() + "[" + indexBox.getValue().toString() + "]";
        } else {
            return "HjArrayRef: " + baseBox.getValue().toString() + "[" + point.toString() + "]";
        }
    }

    @Override
    public void toString(UnitPrinter up) {
        up.literal(toString());
    }

    @Override
    public Value getBase() {
        return baseBox.getValue();
    }

    @Override
    public void setBase(Local base) {
        baseBox.setValue(base);
    }

    @Override
    public ValueBox getBaseBox() {
        return baseBox;
    }

    @Override
    public Value getIndex() {
        // Needs at least one index in the point; for an empty point, get(0) throws
        // IndexOutOfBoundsException, and the same holds for setIndex and getIndexBox.
        return point.getIndexList().get(0);
    }

    @Override
    public void setIndex(Value index) {
        point.getIndexBoxes().get(0).setValue(index);
    }

    @Override
    public ValueBox getIndexBox() {
        return point.getIndexBoxes().get(0);
    }

    @Override
    public List getUseBoxes() {
        // Lists the values used inside the base first, then the base box, then every index box of
        // the point; the values inside the index boxes are not expanded.
        List useBoxes = new ArrayList();
        useBoxes.addAll(baseBox.getValue().getUseBoxes());
        useBoxes.add(baseBox);
        useBoxes.addAll(point.getIndexBoxes());

        return useBoxes;
    }

    /**
     * Builds the read leftOp = getArrayValue(base, point); for a base such as a field ref r.f,
     * this gives $t = r.f and then leftOp = call($t, point), with the copy first so the local is
     * defined before the call.
     */
    public List<Stmt> genLeftOpStmts(Value leftOp, LocalGenerator lg) {
        ArrayList<Stmt> stmts = new ArrayList<Stmt>();

        Value leftValue = leftOp;

        Value arrayValue = baseBox.getValue();
        Local arrayLocal;

        if (arrayValue instanceof Local) {
            arrayLocal = (Local) arrayValue;
        } else {
            arrayLocal = lg.generateLocal(arrayValue.getType());
            stmts.add(Jimple.v().newAssignStmt(arrayLocal, arrayValue));
        }

        InvokeExpr invokeExpr = HjMethodFactory.getArrayValueMth(arrayLocal, point);
        AssignStmt assignStmt = Jimple.v().newAssignStmt(leftValue, invokeExpr);
        stmts.add(assignStmt);

        return stmts;
    }

    /**
     * Builds the write base[point] = rightOp as a single invoke statement; the value is copied to
     * a local before the base is, and that local's type is passed to the factory along with it.
     */
    public List<Stmt> genRightOpStmts(Value rightOp, LocalGenerator lg) {
        ArrayList<Stmt> stmts = new ArrayList<Stmt>();

        Local rightLocal;

        if (rightOp instanceof Local) {
            rightLocal = (Local) rightOp;
        } else {
            rightLocal = lg.generateLocal(rightOp.getType());
            stmts.add(Jimple.v().newAssignStmt(rightLocal, rightOp));
        }

        Value arrayValue = baseBox.getValue();
        Local arrayLocal;

        if (arrayValue instanceof Local) {
            arrayLocal = (Local) arrayValue;
        } else {
            arrayLocal = lg.generateLocal(arrayValue.getType());
            stmts.add(Jimple.v().newAssignStmt(arrayLocal, arrayValue));
        }

        InvokeExpr invokeExpr = HjMethodFactory.setArrayValueMth(arrayLocal, rightLocal, point, rightLocal.getType());
        stmts.add(Jimple.v().newInvokeStmt(invokeExpr));

        return stmts;
    }

    @Override
    public Type getType() {
        // Reports the element type after the ArrayViewUtils mapping, not the raw element type that
        // getNormalType gives.
        return ArrayViewUtils.getHjArrayViewPrimitiveType(getNormalType());
    }

    /**
     * Strips one dimension from the base type: int[][] gives int[] and int[] gives int; unknown
     * and null types come back unchanged, and so does any non-array type.
     */
    protected Type getNormalType() {
        Value base = baseBox.getValue();
        Type type = base.getType();

        if (type.equals(UnknownType.v())) {
            return UnknownType.v();
        } else if (type.equals(NullType.v())) {
            return NullType.v();
        } else if (type instanceof ArrayType) {
            ArrayType arrayType = (ArrayType) type;

            if (arrayType.numDimensions == 1) {
                return arrayType.baseType;
            }

            return ArrayType.v(arrayType.baseType, arrayType.numDimensions - 1);
        }

        return type;
    }

    @Override
    public void apply(Switch sw) {
        // Visiting through a switch always throws, so a body that still holds this ref cannot be
        // passed to switch-based code.
        throw new RuntimeException("This should not happen " + this);
    }

    @Override
    public void convertToBaf(JimpleToBafContext context, List<Unit> out) {
        // Conversion to Baf likewise always throws for this ref.
        throw new RuntimeException("This should not happen");
    }
}

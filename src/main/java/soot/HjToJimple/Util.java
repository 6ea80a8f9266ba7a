package soot.HjToJimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import polyglot.ast.Call;
import polyglot.ext.hj.types.HjParsedClassType;
import polyglot.ext.hj.types.HjPrimitiveType;
import polyglot.types.ArrayType;
import polyglot.types.ClassType;
import polyglot.types.PrimitiveType;
import soot.BooleanType;
import soot.ByteType;
import soot.CharType;
import soot.ComplexDoubleType;
import soot.ComplexFloatType;
import soot.DoubleType;
import soot.HjToJimple.util.RSTNode;
import soot.FloatType;
import soot.IntType;
import soot.LongType;
import soot.PrimType;
import soot.RefType;
import soot.ShortType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.VoidType;

/**
 * Helpers of the HJ passes: types of the front end as Soot types, class and method lookups, and the
 * HJ facts that Soot's own classes do not hold.
 */
public class Util {
    /**
     * Written only by setHjType and never cleared here, so a recorded type stays for the life of
     * the process and a later put for the same RefType replaces it.
     */
    private static final Map<RefType, HjParsedClassType> hjTypes = new HashMap<RefType, HjParsedClassType>();
    /**
     * One root per method; a rebuilt tree replaces the earlier one, and methods never built stay
     * absent.
     */
    private static final Map<SootMethod, RSTNode> rstNodes = new HashMap<SootMethod, RSTNode>();
    private static boolean verbose;

    /** The Soot type of a type of the front end. */
    public static Type getSootType(polyglot.types.Type type) {
        if (type instanceof PrimitiveType) {
            PrimitiveType.Kind kind = ((PrimitiveType) type).kind();
            if (kind == PrimitiveType.VOID)
                return VoidType.v();
            if (kind == PrimitiveType.BOOLEAN)
                return BooleanType.v();
            if (kind == PrimitiveType.BYTE)
                return ByteType.v();
            if (kind == PrimitiveType.SHORT)
                return ShortType.v();
            if (kind == PrimitiveType.CHAR)
                return CharType.v();
            if (kind == PrimitiveType.INT)
                return IntType.v();
            if (kind == PrimitiveType.LONG)
                return LongType.v();
            if (kind == PrimitiveType.FLOAT)
                return FloatType.v();
            if (kind == PrimitiveType.DOUBLE)
                return DoubleType.v();
            // The HJ complex kinds come after the Java kinds; a primitive kind matched by none
            // drops through to the checks below and, failing them, to the exception.
            if (kind == HjPrimitiveType.COMPLEX_32)
                return ComplexFloatType.v();
            if (kind == HjPrimitiveType.COMPLEX_64)
                return ComplexDoubleType.v();
        }
        if (type instanceof ArrayType)
            return getSootType(((ArrayType) type).base()).makeArrayType();
        if (type instanceof ClassType)
            return RefType.v(((ClassType) type).fullName());
        throw new RuntimeException("No Soot type for " + type);
    }

    /** The Soot types of the formal parameters of the called method. */
    public static List<Type> getSootParamsTypes(Call call) {
        List<Type> types = new ArrayList<Type>();
        // Uses the formal types of the resolved method, not the argument types, so the list
        // matches the declared signature.
        for (Object formal : call.methodInstance().formalTypes())
            types.add(getSootType((polyglot.types.Type) formal));
        return types;
    }

    /** Whether sub is sup, or extends or implements it. */
    public static boolean isInstance(SootClass sub, SootClass sup) {
        if (sub == sup)
            return true;
        // Interfaces are searched before the superclass; a class reached along several paths is
        // visited once per path.
        for (SootClass i : sub.getInterfaces())
            if (isInstance(i, sup))
                return true;
        return sub.hasSuperclass() && isInstance(sub.getSuperclass(), sup);
    }

    public static boolean isMainMethod(SootMethod method) {
        // The subsignature must match this text exactly, so a main taking String... still matches
        // only through its array form.
        return method.isPublic() && method.isStatic()
                && method.getSubSignature().equals("void main(java.lang.String[])");
    }

    /** The wrapper class type of a primitive type; any other type as it is. */
    public static Type getBoxedReturnType(Type type) {
        // For example int becomes java.lang.Integer; reference and void types pass through
        // unchanged.
        if (type instanceof PrimType)
            return ((PrimType) type).boxedType();
        return type;
    }

    /** The method of that signature declared in c or inherited from its superclasses. */
    public static SootMethod getMethodFromCH(SootClass c, String name, List<Type> paramTypes, Type returnType) {
        // Walks superclasses only, not interfaces, and the first match upward wins, so an override
        // in c hides the inherited method.
        for (SootClass k = c;; k = k.getSuperclass()) {
            SootMethod m = k.getMethodUnsafe(name, paramTypes, returnType);
            if (m != null)
                return m;
            // Reaching the root without a match is an error rather than a null result.
            if (!k.hasSuperclass())
                throw new RuntimeException("No method " + returnType + " " + name + paramTypes + " in " + c
                        + " or its superclasses");
        }
    }

    /** The front end's type of an array view type, or null when none is recorded. */
    public static HjParsedClassType getHjType(RefType type) {
        return hjTypes.get(type);
    }

    public static void setHjType(RefType type, HjParsedClassType hjType) {
        hjTypes.put(type, hjType);
    }

    /** The root of the method's region structure tree, or null before one is built. */
    public static RSTNode getRSTNode(SootMethod method) {
        return rstNodes.get(method);
    }

    public static void setRSTNode(SootMethod method, RSTNode root) {
        rstNodes.put(method, root);
    }

    /** Whether the HJ passes print what they do. */
    public static boolean hjVerbose() {
        return verbose;
    }

    /**
     * A single static flag shared by all passes and all methods.
     */
    public static void setHjVerbose(boolean on) {
        verbose = on;
    }
}

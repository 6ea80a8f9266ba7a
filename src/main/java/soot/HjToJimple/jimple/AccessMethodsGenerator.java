/*
 * Builds static synthetic accessor methods named access$N00 and adds them, with a finished body,
 * to the class that holds the member. The accessors are cached in InitialResolver maps, so
 * repeated requests for the same member return the same accessor. Field getters and setters are
 * keyed by the field instance's identity, and method accessors by the target SootMethod. For
 * non-static members the accessor's first parameter is the owning class type, followed by the
 * member's own parameters. Each body comes from a MethodSource built for the member kind;
 * makeSuperAccessMethod and makeLiFieldAccessMethod reach accessors through these same builders.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import polyglot.ast.Call;
import polyglot.ast.Field;
import polyglot.types.LocalInstance;
import polyglot.util.IdentityKey;

import soot.HjToJimple.InitialResolver;
import soot.HjToJimple.Util;
import soot.MethodSource;
import soot.Modifier;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.javaToJimple.PrivateFieldAccMethodSource;
import soot.javaToJimple.PrivateFieldSetMethodSource;
import soot.tagkit.SyntheticTag;

public class AccessMethodsGenerator {
	public static SootMethod addGetFieldAccessMeth(SootClass conClass, Field field){
		// IdentityKey compares the field instance by identity, not by equals.
		IdentityKey key = new IdentityKey(field.fieldInstance());
		if (InitialResolver.v().getPrivateFieldGetAccessMap().containsKey(key)) 
			return InitialResolver.v().getPrivateFieldGetAccessMap().get(key);
		List paramTypes = new ArrayList();
		// Example: an int field of class C gets accessor signature (C) returning int; a static int
		// field gets () returning int.
		if (!field.flags().isStatic())
		    paramTypes.add(conClass.getType());
		SootMethod meth = createMethodAccessor(paramTypes, Util.getSootType(field.type()));
		
		MethodSource pfams = new PrivateFieldAccMethodSource(Util.getSootType(field.type()), field.name(), field.flags().isStatic(), conClass);
		// The method joins conClass before its body is set, and enters the cache only after both
		// steps.
		conClass.addMethod(meth);
		meth.setActiveBody(pfams.getBody(meth, null));
		InitialResolver.v().addToPrivateFieldGetAccessMap(field, meth);
		return meth;
	}
	
	public static SootMethod addGetMethodAccessMeth(SootMethod sm) {
	    return addGetMethodAccessMeth(sm.getDeclaringClass(), sm.getName(), sm.getParameterTypes(), sm.getReturnType(), sm.isStatic() );
	    
	}

    
	public static SootMethod addGetMethodAccessMeth(SootClass conClass, Call call){
		return addGetMethodAccessMeth(conClass, call.name(), Util.getSootParamsTypes(call), Util.getSootType(call.methodInstance().returnType()), call.methodInstance().flags().isStatic());
		
	}

    public static SootMethod addGetMethodAccessMeth(SootClass conClass, String targetMthName, List sootParamTypes, Type retType, boolean isStatic) {

		// The target is looked up by exact name, parameter types and return type; its SootMethod
		// is the cache key.
		SootMethod sm = conClass.getMethod(targetMthName, sootParamTypes, retType);
		SootMethod proxyMth = null;
		if ((proxyMth = InitialResolver.v().getPrivateMethodGetAccessMap(sm)) != null)
			return proxyMth;
		List paramTypes = new ArrayList();
		if (!isStatic)
		    paramTypes.add(conClass.getType());
		// Example: instance method int foo(String) in C gets accessor access$N00(C, String)
		// returning int.
		paramTypes.addAll(sootParamTypes);
		SootMethod meth = createMethodAccessor(paramTypes, retType);
		MethodSource pmams = new PrivateMethodAccMethodSource(conClass, targetMthName, isStatic);
		conClass.addMethod(meth);
		meth.setActiveBody(pmams.getBody(meth, null));
		InitialResolver.v().addToPrivateMethodGetAccessMap(sm, meth);
		return meth;
	}
	
	/**
	 * Setter accessor taking (C, T), or just (T) for a static field, and returning the field type
	 * T.
	 */
	public static SootMethod addSetAccessMeth(SootClass conClass, Field field, Value param){
		IdentityKey key = new IdentityKey(field.fieldInstance());
		if (InitialResolver.v().getPrivateFieldSetAccessMap().containsKey(key)) 
			return InitialResolver.v().getPrivateFieldSetAccessMap().get(key);
		ArrayList paramTypes = new ArrayList();
		if (!field.flags().isStatic())
		    paramTypes.add(conClass.getType());
		paramTypes.add(Util.getSootType(field.type()));
		Type retType = Util.getSootType(field.type());
		
		SootMethod meth = createMethodAccessor(paramTypes, retType);
		
		MethodSource pfsms = new PrivateFieldSetMethodSource(Util.getSootType(field.type()),field.name(), field.flags().isStatic());
		conClass.addMethod(meth);
		meth.setActiveBody(pfsms.getBody(meth, null));
		InitialResolver.v().addToPrivateFieldSetAccessMap(field, meth);
		return meth;
	}
	
	public static String getNextAccessorName(){
		// Example: a counter value of 3 yields the name access$300; uniqueness rests on
		// InitialResolver's counter.
		return "access$"+InitialResolver.v().getNextPrivateAccessCounter()+"00";
	}
	
	public static SootMethod createMethodAccessor(List paramTypes, Type returnType){
		String name = getNextAccessorName();
		// Only the STATIC modifier is set, with no public, private or protected bit, so the method
		// has package access.
		SootMethod meth = new SootMethod(name, paramTypes, returnType, Modifier.STATIC);
		meth.addTag(new SyntheticTag());
		return meth;
	}
	
	public static MethodSource createMethodSource(Type fieldType, String fieldName, boolean isStatic, SootClass  classToInvoke){
		return new PrivateFieldAccMethodSource(fieldType, fieldName, isStatic, classToInvoke);
	}
	
	/**
	 * The accessor is placed in the class that declares the member: the field target's type or the
	 * call's container type. Any member that is neither a Field nor a Call throws a
	 * RuntimeException.
	 */
	public static SootMethod makeSuperAccessMethod(SootClass classToInvoke, Object memberToAccess){
		ArrayList paramTypes = new ArrayList();
		paramTypes.add(classToInvoke.getType());
		SootMethod meth;
		SootClass targetSootClass;
		if (memberToAccess instanceof polyglot.ast.Field) {
		    polyglot.ast.Field fieldToAccess = (polyglot.ast.Field)memberToAccess;
		    targetSootClass = ((RefType)Util.getSootType(fieldToAccess.target().type())).getSootClass();
		    meth = addGetFieldAccessMeth(targetSootClass, fieldToAccess);
		} 
		else if (memberToAccess instanceof Call) {
		    Call methToAccess  = (Call)memberToAccess;
		    targetSootClass = ((RefType)Util.getSootType(methToAccess.methodInstance().container())).getSootClass();
		    meth = addGetMethodAccessMeth(targetSootClass, methToAccess);
		}
		else {
		    throw new RuntimeException("trying to access unhandled member type: " + memberToAccess);
		}
		return meth;
	}
	
	/**
	 * Builds a fresh accessor on classToInvoke that reads the instance field "val$" plus the
	 * local's name, taking a classToInvoke instance and returning the local's type. It is not
	 * cached, so each call adds another method.
	 */
	public static SootMethod makeLiFieldAccessMethod(SootClass classToInvoke, LocalInstance li){
		  String accessName = getNextAccessorName();
	      List paramTypes = new ArrayList();
	      paramTypes.add(classToInvoke.getType());
	      SootMethod arrayAccessMeth = createMethodAccessor(paramTypes, Util.getSootType(li.type()));
	      classToInvoke.addMethod(arrayAccessMeth);
	      MethodSource src = createMethodSource(Util.getSootType(li.type()), "val$"+li.name(), false, classToInvoke);
	      arrayAccessMeth.setActiveBody(src.getBody(arrayAccessMeth, null));
	      return arrayAccessMeth;
	}
}

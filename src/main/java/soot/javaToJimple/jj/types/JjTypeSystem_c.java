package soot.javaToJimple.jj.types;

import polyglot.types.TypeSystem_c;

/**
 * Basic type system for jimple, 
 * extends the Java type system.
 */

public class JjTypeSystem_c extends TypeSystem_c implements JjTypeSystem {

}

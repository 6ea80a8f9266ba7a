/*
 * Class type whose mySuperType first runs the lazy initializer's superclass step and only then
 * returns the superType field, so that field is filled before it is read.
 */
package soot.HjToJimple.jj.types;

import polyglot.ext.hj.types.HjParsedClassType_c;
import polyglot.frontend.Source;
import polyglot.types.LazyClassInitializer;
import polyglot.types.Type;
import polyglot.types.TypeSystem;

public class HjToJimpleParsedClassType_c extends HjParsedClassType_c{
    public HjToJimpleParsedClassType_c(TypeSystem ts, LazyClassInitializer init, Source fromSource){
	super(ts, init, fromSource);
    }
    
    @Override
    public Type mySuperType() {
	init.initSuperclass();
	return superType;
    }
}

/*
 * Type system that makes the front end build this extension's own types: complex primitive kinds
 * become HJ complex types, other primitives and every parsed class use this package's subclasses.
 */
package soot.HjToJimple.jj.types;

import polyglot.ext.hj.types.HjComplexType_c;
import polyglot.ext.hj.types.HjPrimitiveType;
import polyglot.ext.hj.types.HjTypeSystem_c;
import polyglot.frontend.Source;
import polyglot.main.Report;
import polyglot.types.LazyClassInitializer;
import polyglot.types.ParsedClassType;
import polyglot.types.PrimitiveType;

public class HjToJimpleTypeSystem_c extends HjTypeSystem_c {
    
    @Override
    public PrimitiveType createPrimitive(PrimitiveType.Kind kind)
	{
	    if (kind == HjPrimitiveType.COMPLEX_32 || kind == HjPrimitiveType.COMPLEX_64)
                return new HjComplexType_c(this, kind);
            else return new HjToJimplePrimitiveType_c(this, kind);
	}
    
    @Override
    public ParsedClassType createClassType(LazyClassInitializer init, Source fromSource)
    {
	// Traces each class creation only when the debug topic is enabled at level 3.
	if (Report.should_report("debug", 3)) {
	    Report.report(3, "HjTypeSystem_c: Creating Class fromSource =|"
		    + fromSource + "|");
	}
	
	return new HjToJimpleParsedClassType_c(this, init, fromSource);
    }
}

/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.types.PrimitiveType;

/** A primitive type of HJ, which adds the complex types. */
public interface HjPrimitiveType extends PrimitiveType {
    Kind COMPLEX_32 = new Kind("complex32");
    Kind COMPLEX_64 = new Kind("complex");

    boolean isComplex32();

    boolean isComplex64();
}

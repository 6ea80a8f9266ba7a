/*
 * Creates Jimple locals with names unique within a body and adds them to that body. Each type maps
 * to a letter prefix and its own counter. generateLocal(Type) produces dollar-prefixed names such
 * as $i0, and generateLocal(String, Type) puts the caller's prefix before plain names such as i0.
 * Both retry until the name is absent from the body's locals. The counters are shared by the two
 * naming styles and are not reset by setBody, so numbering continues when the generator moves to
 * another body.
 */
package soot.HjToJimple;

import soot.Body;
import soot.BooleanType;
import soot.ByteType;
import soot.CharType;
import soot.DoubleType;
import soot.FloatType;
import soot.HjToJimple.jimple.ext.complex.ComplexUtils;
import soot.IntType;
import soot.Local;
import soot.LongType;
import soot.RefLikeType;
import soot.ShortType;
import soot.Type;
import soot.VoidType;
import soot.jimple.Jimple;

public class LocalGenerator {
	private Body body;

	public LocalGenerator(Body b) {
		body = b;
	}

	public void setBody(Body b) {
		body = b;
	}

	/**
	 * Picks the dollar-prefixed name for the type. Primitive and RefLikeType checks come first, so
	 * only a type matching none of them reaches the complex test; anything else aborts with a
	 * RuntimeException.
	 */
	private String generateLocalNewName(Type type) {
		String name = "v";
		if (type instanceof IntType) {
			name = nextLocalIntName();
		} else if (type instanceof ByteType) {
			name = nextLocalByteName();
		} else if (type instanceof ShortType) {
			name = nextLocalShortName();
		} else if (type instanceof BooleanType) {
			name = nextLocalBooleanName();
		} else if (type instanceof VoidType) {
			name = nextLocalVoidName();
		} else if (type instanceof CharType) {
			name = nextLocalCharName();
		} else if (type instanceof DoubleType) {
			name = nextLocalDoubleName();
		} else if (type instanceof FloatType) {
			name = nextLocalFloatName();
		} else if (type instanceof LongType) {
			name = nextLocalLongName();
		} else if (type instanceof RefLikeType) {
			name = nextLocalRefLikeTypeName();
		} else
			if (ComplexUtils.isComplex(type)) {
				name = nextLocalComplexName(type);
			}
			else{
				throw new RuntimeException("Unhandled Type of Local variable to Generate - Not Implemented: " + type
						+ " --> " + type.getClass().getName());
			}
		return name;
	}

	/**
	 * Same type dispatch as generateLocalNewName but without the dollar prefix; it advances the
	 * same counters.
	 */
	private String generateNewName(Type type) {
		String name = "v";
		if (type instanceof IntType)
			name = nextIntName();
		else if (type instanceof ByteType)
			name = nextByteName();
		else if (type instanceof ShortType)
			name = nextShortName();
		else if (type instanceof BooleanType)
			name = nextBooleanName();
		else if (type instanceof VoidType)
			name = nextVoidName();
		else if (type instanceof CharType)
			name = nextCharName();
		else if (type instanceof DoubleType)
			name = nextDoubleName();
		else if (type instanceof FloatType)
			name = nextFloatName();
		else if (type instanceof LongType)
			name = nextLongName();
		else if (type instanceof RefLikeType)
			name = nextRefLikeTypeName();
		else
			if (ComplexUtils.isComplex(type)) {
				name = nextComplexName(type);
			}
			else{
				throw new RuntimeException("Unhandled Type of Local variable to Generate - Not Implemented: " + type
						+ " --> " + type.getClass().getName());
			}
		return name;
	}

	
	/**
	 * Names already held by a local of the body are skipped.
	 */
	public Local generateLocal(Type type) {
		String name;
		// Each retry advances the counter. Example: body holds $i0 and tempInt is -1; the first
		// pass yields $i0, which is taken, and the second yields $i1, which is returned.
		do {
			name = generateLocalNewName(type);
		} while (hasLocal(name));
		return createLocal(name, type);
	}

	/**
	 * The caller's name is a prefix, not the final name: name "tmp" with an int type gives
	 * "tmpi0", then "tmpi1" if that is taken.
	 */
	public Local generateLocal(String name, Type type) {
		String tmp;
		do {
			tmp = name + generateNewName(type);
		} while (hasLocal(tmp));
		return createLocal(tmp, type);
	}

	/**
	 * Linear scan over the body's locals, repeated on every retry of the generate loops.
	 */
	private boolean hasLocal(String name) {
		for (Local l : body.getLocals())
			if (l.getName().equals(name))
				return true;
		return false;
	}

	/**
	 * Counters start at -1 so the first increment yields 0. They are shared across naming styles:
	 * $i0 from generateLocal(int) is followed by xi1 from generateLocal("x", int).
	 */
	private int tempInt = -1, tempVoid = -1, tempBoolean = -1, tempLong = -1, tempDouble = -1, tempFloat = -1,
			tempRefLikeType = -1, tempByte = -1, tempShort = -1, tempChar = -1, tempComplexD = -1,
			tempComplexF = -1;

	private String nextIntName() {
		tempInt++;
		return "i" + tempInt;
	}

	private String nextCharName() {
		tempChar++;
		return "c" + tempChar;
	}

	private String nextVoidName() {
		tempVoid++;
		return "v" + tempVoid;
	}

	private String nextByteName() {
		tempByte++;
		return "b" + tempByte;
	}

	private String nextShortName() {
		tempShort++;
		return "s" + tempShort;
	}

	private String nextBooleanName() {
		tempBoolean++;
		return "z" + tempBoolean;
	}

	private String nextDoubleName() {
		tempDouble++;
		return "d" + tempDouble;
	}

	private String nextFloatName() {
		tempFloat++;
		return "f" + tempFloat;
	}

	private String nextLongName() {
		tempLong++;
		return "l" + tempLong;
	}

	private String nextRefLikeTypeName() {
		tempRefLikeType++;
		return "r" + tempRefLikeType;
	}

	private String nextComplexName(Type complexType) {
		// Any complex type that is not the double variant is counted and named as the float
		// variant.
		if (ComplexUtils.isComplexDoubleType(complexType)) {
			tempComplexD++;
			return "cd" + tempComplexD;
		} else {
			tempComplexF++;
			return "cf" + tempComplexF;
		}
	}

	private String nextLocalIntName() {
		tempInt++;
		return "$i" + tempInt;
	}

	private String nextLocalCharName() {
		tempChar++;
		return "$c" + tempChar;
	}

	private String nextLocalVoidName() {
		tempVoid++;
		return "$v" + tempVoid;
	}

	private String nextLocalByteName() {
		tempByte++;
		return "$b" + tempByte;
	}

	private String nextLocalShortName() {
		tempShort++;
		return "$s" + tempShort;
	}

	private String nextLocalBooleanName() {
		tempBoolean++;
		return "$z" + tempBoolean;
	}

	private String nextLocalDoubleName() {
		tempDouble++;
		return "$d" + tempDouble;
	}

	private String nextLocalFloatName() {
		tempFloat++;
		return "$f" + tempFloat;
	}

	private String nextLocalLongName() {
		tempLong++;
		return "$l" + tempLong;
	}

	private String nextLocalRefLikeTypeName() {
		tempRefLikeType++;
		return "$r" + tempRefLikeType;
	}

	private String nextLocalComplexName(Type complexType) {
		if (ComplexUtils.isComplexDoubleType(complexType)) {
			tempComplexD++;
			return "$cd" + tempComplexD;
		} else {
			tempComplexF++;
			return "$cf" + tempComplexF;
		}
	}

	/**
	 * Adding the local to the body is what makes hasLocal reject its name on later calls.
	 */
	private Local createLocal(String name, Type sootType) {
		Local sootLocal = Jimple.v().newLocal(name, sootType);
		body.getLocals().add(sootLocal);
		return sootLocal;
	}

}

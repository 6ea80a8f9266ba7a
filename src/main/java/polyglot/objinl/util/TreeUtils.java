package polyglot.objinl.util;

import polyglot.ast.Field;
import polyglot.ast.Local;
import polyglot.ast.Node;
import polyglot.ast.VarDecl;
import polyglot.types.VarInstance;

/**
 * Helpers on the HJ AST.
 */
public class TreeUtils {
	/** The variable a local, field, formal or local declaration names; null for any other node. */
	public static VarInstance getVarInstance(Node n) {
		if (n instanceof Local)
			return ((Local) n).localInstance();
		if (n instanceof Field)
			return ((Field) n).fieldInstance();
		// Formals and local declarations both arrive here and report a local instance.
		if (n instanceof VarDecl)
			return ((VarDecl) n).localInstance();
		return null;
	}
}

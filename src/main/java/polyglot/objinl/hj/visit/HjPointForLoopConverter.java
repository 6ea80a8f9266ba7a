package polyglot.objinl.hj.visit;

import java.util.ArrayList;
import java.util.List;

import polyglot.ast.Call;
import polyglot.ast.Expr;
import polyglot.ast.IntLit;
import polyglot.ast.Receiver;
import polyglot.ext.hj.ast.HjNodeFactory;
import polyglot.ext.hj.types.HjTypeSystem;
import polyglot.types.LocalInstance;
import polyglot.types.Type;
import polyglot.util.Position;

/**
 * Builds the pieces that inline a point of known rank into int index variables.
 */
public class HjPointForLoopConverter {
	/** The index variables p_0 ... p_{rank-1} of point p. */
	public static LocalInstance[] createInlinedIndices(int rank, LocalInstance point, HjTypeSystem ts) {
		// Rank 0 gives an empty array.
		LocalInstance[] indices = new LocalInstance[rank];
		for (int i = 0; i < rank; i++)
			indices[i] = ts.localInstance(point.position(), point.flags(), ts.Int(), point.name() + "_" + i);
		return indices;
	}

	/** region.rank(dim), the one-dimensional region of that dimension. */
	public static Call createRankCall(Expr region, int dim, HjNodeFactory nf, HjTypeSystem ts) {
		Position pos = region.position();
		List<Expr> args = new ArrayList<Expr>();
		// The dimension is passed as an int literal typed int.
		args.add(nf.IntLit(pos, IntLit.INT, dim).type(ts.Int()));
		// Typed with the region's own type, since rank(dim) yields a region.
		return (Call) nf.Call(pos, region, nf.Id(pos, "rank"), args).type(region.type());
	}

	/** target.name() with no arguments, of type ret. */
	public static Call createCallHelper(Receiver target, String name, Type ret, HjNodeFactory nf, HjTypeSystem ts) {
		Position pos = target.position();
		// A fresh empty argument list, placed at the target's position.
		return (Call) nf.Call(pos, target, nf.Id(pos, name), new ArrayList<Expr>()).type(ret);
	}
}

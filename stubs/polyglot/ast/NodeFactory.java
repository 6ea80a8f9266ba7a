/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import java.util.List;

import polyglot.types.Flags;
import polyglot.types.Type;
import polyglot.util.Position;

/** Makes AST nodes. */
public interface NodeFactory {
    Id Id(Position pos, String id);

    Block Block(Position pos, Stmt s);

    Block Block(Position pos, List statements);

    CanonicalTypeNode CanonicalTypeNode(Position pos, Type type);

    LocalDecl LocalDecl(Position pos, Flags flags, TypeNode type, Id name, Expr init);

    Local Local(Position pos, Id name);

    IntLit IntLit(Position pos, IntLit.Kind kind, long value);

    Call Call(Position pos, Receiver target, Id name, List args);

    Cast Cast(Position pos, TypeNode type, Expr expr);
}

/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import java.util.List;

import polyglot.ast.Block;
import polyglot.ast.Call;
import polyglot.ast.CanonicalTypeNode;
import polyglot.ast.Cast;
import polyglot.ast.Expr;
import polyglot.ast.Id;
import polyglot.ast.IntLit;
import polyglot.ast.Local;
import polyglot.ast.LocalDecl;
import polyglot.ast.Receiver;
import polyglot.ast.Stmt;
import polyglot.ast.TypeNode;
import polyglot.ext.hj.ExtensionInfo;
import polyglot.types.Flags;
import polyglot.types.Type;
import polyglot.util.Position;

/** The HJ node factory. The stand-in has no node classes, so it makes no nodes. */
public class HjNodeFactory_c implements HjNodeFactory {
    public HjNodeFactory_c(ExtensionInfo extInfo) {
    }

    private static UnsupportedOperationException noNodes(String kind) {
        return new UnsupportedOperationException(kind + ": the stand-in front end has no AST nodes");
    }

    public Id Id(Position pos, String id) {
        throw noNodes("Id");
    }

    public Block Block(Position pos, Stmt s) {
        throw noNodes("Block");
    }

    public Block Block(Position pos, List statements) {
        throw noNodes("Block");
    }

    public CanonicalTypeNode CanonicalTypeNode(Position pos, Type type) {
        throw noNodes("CanonicalTypeNode");
    }

    public LocalDecl LocalDecl(Position pos, Flags flags, TypeNode type, Id name, Expr init) {
        throw noNodes("LocalDecl");
    }

    public Local Local(Position pos, Id name) {
        throw noNodes("Local");
    }

    public IntLit IntLit(Position pos, IntLit.Kind kind, long value) {
        throw noNodes("IntLit");
    }

    public Call Call(Position pos, Receiver target, Id name, List args) {
        throw noNodes("Call");
    }

    public Cast Cast(Position pos, TypeNode type, Expr expr) {
        throw noNodes("Cast");
    }

    public HjArrayAccess1 HjArrayAccess1(Position pos, Expr array, Expr index) {
        throw noNodes("HjArrayAccess1");
    }
}

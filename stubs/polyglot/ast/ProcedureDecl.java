/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import java.util.List;

import polyglot.types.ProcedureInstance;

/** A method or constructor declaration. */
public interface ProcedureDecl extends Node {
    List formals();

    ProcedureInstance procedureInstance();
}

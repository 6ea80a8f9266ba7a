/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.MethodInstance;

/** A method call. */
public interface Call extends ProcedureCall {
    Receiver target();

    Call target(Receiver target);

    String name();

    MethodInstance methodInstance();
}

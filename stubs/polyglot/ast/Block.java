/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import java.util.List;

/** A block of statements. */
public interface Block extends Stmt {
    List statements();

    Block statements(List statements);
}

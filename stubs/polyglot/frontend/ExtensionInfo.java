/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import polyglot.ast.NodeFactory;
import polyglot.main.Options;
import polyglot.types.TypeSystem;

/** A language extension: its options, type system, node factory and scheduler. */
public interface ExtensionInfo {
    Options getOptions();

    SourceLoader sourceLoader();

    TypeSystem typeSystem();

    NodeFactory nodeFactory();

    Scheduler scheduler();

    String defaultFileExtension();

    String compilerName();
}

/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import polyglot.ast.NodeFactory;
import polyglot.main.Options;
import polyglot.types.TypeSystem;

/** Creates the parts of an extension on first use. */
public abstract class AbstractExtensionInfo implements ExtensionInfo {
    private Options options;
    private TypeSystem ts;
    private NodeFactory nf;
    private Scheduler scheduler;
    private SourceLoader sourceLoader;

    public Options getOptions() {
        if (options == null)
            options = new Options();
        return options;
    }

    public SourceLoader sourceLoader() {
        if (sourceLoader == null)
            sourceLoader = new SourceLoader(this);
        return sourceLoader;
    }

    public TypeSystem typeSystem() {
        if (ts == null)
            ts = createTypeSystem();
        return ts;
    }

    public NodeFactory nodeFactory() {
        if (nf == null)
            nf = createNodeFactory();
        return nf;
    }

    public Scheduler scheduler() {
        if (scheduler == null)
            scheduler = createScheduler();
        return scheduler;
    }

    protected abstract NodeFactory createNodeFactory();

    protected abstract TypeSystem createTypeSystem();

    protected abstract Scheduler createScheduler();
}

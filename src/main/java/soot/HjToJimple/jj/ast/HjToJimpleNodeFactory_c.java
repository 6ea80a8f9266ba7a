/*
 * Node factory for this extension that builds every node as the HJ node factory does, bound to
 * this extension.
 */
package soot.HjToJimple.jj.ast;

import polyglot.ext.hj.ast.HjNodeFactory_c;

import soot.HjToJimple.jj.ExtensionInfo;

public class HjToJimpleNodeFactory_c extends HjNodeFactory_c
                                      implements HjToJimpleNodeFactory
{
    public HjToJimpleNodeFactory_c(ExtensionInfo extInfo) {
	super(extInfo);
    }
}

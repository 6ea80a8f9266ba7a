package soot.HjToJimple.jj.ast;

import polyglot.ext.hj.ast.HjNodeFactory;

/**
 * Node factory interface; adds nothing beyond the HJ node factory.
 */
public interface HjToJimpleNodeFactory extends HjNodeFactory
{
}

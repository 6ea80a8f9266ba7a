/*
 * Factory through which the javaToJimple framework gets a new HJ JimpleBodyBuilder on each call.
 */
package soot.HjToJimple;

import soot.javaToJimple.AbstractJBBFactory;
import soot.javaToJimple.AbstractJimpleBodyBuilder;

public class JimpleBodyBuilderFactory extends AbstractJBBFactory {
	public AbstractJimpleBodyBuilder createJimpleBodyBuilder() {
		return new JimpleBodyBuilder();
	}
}

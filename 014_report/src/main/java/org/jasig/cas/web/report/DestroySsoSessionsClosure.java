/*
 * Lets an AspectJ around advice run the controller's destroySsoSessions body later, using the
 * values captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DestroySsoSessionsClosure extends AroundClosure
{
	
	public DestroySsoSessionsClosure(Object[] state) {
		super(state);
	}

	/**
	 * Ignores args and casts state entries in fixed order: controller, then String, then join
	 * point.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.destroySsoSessions_aroundBody4((SingleSignOnSessionsReportController)state[0], (String)state[1], (JoinPoint)state[2]);
	}
}

/*
 * Lets an AspectJ around advice run the controller's destroySsoSession body later, using the
 * values captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DestroySsoSessionClosure extends AroundClosure
{
	
	public DestroySsoSessionClosure(Object[] state) {
		super(state);
	}

	/**
	 * Ignores args and casts state entries in fixed order: controller, then String, then join
	 * point.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.destroySsoSession_aroundBody2((SingleSignOnSessionsReportController)state[0], (String)state[1], (JoinPoint)state[2]);
	}
}

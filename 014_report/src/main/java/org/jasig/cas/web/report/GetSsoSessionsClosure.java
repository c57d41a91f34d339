/*
 * Lets an AspectJ around advice run the controller's getSsoSessions body later, using the values
 * captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetSsoSessionsClosure extends AroundClosure
{
	
	public GetSsoSessionsClosure(Object[] state) {
		super(state);
	}

	/**
	 * Ignores args; state must hold controller, String and join point, in that order.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.getSsoSessions_aroundBody0((SingleSignOnSessionsReportController)state[0], (String)state[1], (JoinPoint)state[2]);
	}
}

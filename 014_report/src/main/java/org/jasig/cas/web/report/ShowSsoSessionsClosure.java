/*
 * Lets an AspectJ around advice run the controller's showSsoSessions body later, using the values
 * captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ShowSsoSessionsClosure extends AroundClosure
{
	
	public ShowSsoSessionsClosure(Object[] state) {
		super(state);
	}

	/**
	 * Only two state entries here: the controller and then the join point.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.showSsoSessions_aroundBody6((SingleSignOnSessionsReportController)state[0], (JoinPoint)state[1]);
	}
}

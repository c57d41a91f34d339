/*
 * Lets an AspectJ around advice run the getType body of SsoSessionReportOptions later, using the
 * values captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SsoSessionReportOptionsGetTypeClosure extends AroundClosure
{
	
	public SsoSessionReportOptionsGetTypeClosure(Object[] state) {
		super(state);
	}

	/**
	 * State holds the SsoSessionReportOptions instance first and the join point second.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.SsoSessionReportOptions.getType_aroundBody0((SingleSignOnSessionsReportController.SsoSessionReportOptions)state[0], (JoinPoint)state[1]);
	}
}

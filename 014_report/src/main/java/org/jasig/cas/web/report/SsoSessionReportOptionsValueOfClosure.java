/*
 * Lets an AspectJ around advice run the static valueOf body of SsoSessionReportOptions later,
 * using the captured state.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SsoSessionReportOptionsValueOfClosure extends AroundClosure
{
	
	public SsoSessionReportOptionsValueOfClosure(Object[] state) {
		super(state);
	}

	/**
	 * No instance is captured; state holds the String argument and then the join point.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.SsoSessionReportOptions.valueOf_aroundBody6((String)state[0], (JoinPoint)state[1]);
	}
}

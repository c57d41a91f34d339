/*
 * Lets an AspectJ around advice run the toString body of SsoSessionReportOptions later, using the
 * values captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SsoSessionReportOptionsToStringClosure extends AroundClosure
{
	
	public SsoSessionReportOptionsToStringClosure(Object[] state) {
		super(state);
	}

	/**
	 * State holds the SsoSessionReportOptions instance first and the join point second.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.SsoSessionReportOptions.toString_aroundBody2((SingleSignOnSessionsReportController.SsoSessionReportOptions)state[0], (JoinPoint)state[1]);
	}
}

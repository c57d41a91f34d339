/*
 * Lets an AspectJ around advice run the toString body of SsoSessionAttributeKeys later, using the
 * values captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SsoSessionAttributeKeysToStringClosure extends AroundClosure
{
	
	public SsoSessionAttributeKeysToStringClosure(Object[] state) {
		super(state);
	}

	/**
	 * State holds the SsoSessionAttributeKeys instance first and the join point second.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.SsoSessionAttributeKeys.toString_aroundBody0((SingleSignOnSessionsReportController.SsoSessionAttributeKeys)state[0], (JoinPoint)state[1]);
	}
}

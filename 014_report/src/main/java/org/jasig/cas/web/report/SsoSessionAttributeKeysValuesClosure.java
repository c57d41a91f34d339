/*
 * Lets an AspectJ around advice run the static values body of SsoSessionAttributeKeys later, using
 * the captured state.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SsoSessionAttributeKeysValuesClosure extends AroundClosure
{
	
	public SsoSessionAttributeKeysValuesClosure(Object[] state) {
		super(state);
	}

	/**
	 * The join point is the only state entry, since this body takes no other input.
	 */
	public Object run(Object[] args) {
		return SingleSignOnSessionsReportController.SsoSessionAttributeKeys.values_aroundBody2((JoinPoint)state[0]);
	}
}

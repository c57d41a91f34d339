/*
 * Lets the trace aspect run SsoSessionPredicate.applyBody later, using the predicate, ticket and
 * join point captured in its state array.
 */
package org.jasig.cas.web.report;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.jasig.cas.ticket.Ticket;

public class SsoSessionPredicateApplyClosure extends AroundClosure
{
	
	public SsoSessionPredicateApplyClosure(Object[] state) {
		super(state);
	}

	/**
	 * The boolean result is boxed because run must return an Object.
	 */
	public Object run(Object[] args) {
		return Conversions.booleanObject(SsoSessionPredicate.applyBody((SsoSessionPredicate)state[0], (Ticket)state[1], (JoinPoint)state[2]));
	}
}

/*
 * Keeps only tickets that are live single sign-on sessions, with each test routed through the
 * trace-logging aspect. apply builds a join point and a state array, passes a
 * SsoSessionPredicateApplyClosure to TraceLogAspect.traceMethod, and unboxes the boolean it
 * returns. That closure calls back into applyBody, which holds the actual test. The static join
 * point part is built once when the class loads.
 */
package org.jasig.cas.web.report;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.inspektr.aspect.TraceLogAspect;

class SsoSessionPredicate implements Predicate<Ticket>{
    final SingleSignOnSessionsReportController controller;

    SsoSessionPredicate(SingleSignOnSessionsReportController controller) {
        this.controller = controller;
	}

	@Override
	public boolean apply(final @Nullable Ticket ticket) {
		JoinPoint joinPoint = Factory.makeJP(applyJoinPoint, this, this, ticket);
		TraceLogAspect aspect = TraceLogAspect.aspectOf();
		Object[] state = new Object[] {this, ticket, joinPoint};
		// the trace aspect declares Throwable; unchecked ones pass through unchanged
		try {
			return Conversions.booleanValue(aspect.traceMethod(new SsoSessionPredicateApplyClosure(state).linkClosureAndJoinPoint(69648)));
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}
	static final boolean applyBody( SsoSessionPredicate predicate,  @Nullable Ticket ticket,  JoinPoint thisJoinPoint)
	{
		// A null ticket fails instanceof, so it is rejected here like any other ticket that is not
		// a granting ticket.
		if(ticket instanceof TicketGrantingTicket){
			return !((TicketGrantingTicket) ticket).isExpired();
		}else{
			return false;
		}
	}
	static {initJoinPoints();}
	private static JoinPoint.StaticPart applyJoinPoint;
	/**
	 * Runs from the static block, so applyJoinPoint is set before any apply call passes it to
	 * Factory.makeJP.
	 */
	private static void initJoinPoints(){
		Factory factory = new Factory("SingleSignOnSessionsReportController.java", SsoSessionPredicate.class);
		applyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "apply", "org.jasig.cas.web.report.SingleSignOnSessionsReportController$1", "org.jasig.cas.ticket.Ticket", "ticket", "", "boolean"), 172);
	}
}

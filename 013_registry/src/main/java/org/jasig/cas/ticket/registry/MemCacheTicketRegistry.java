package org.jasig.cas.ticket.registry;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Future;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.springframework.beans.factory.DisposableBean;

/**
 * Ticket registry on memcached (spymemcached): tickets are stored Java-serialized under their id,
 * ticket-granting tickets for tgtTimeout seconds, service tickets for stTimeout seconds.
 * Subclasses write the tickets (addTicket, deleteTicket, getTickets).
 */
public abstract class MemCacheTicketRegistry extends AbstractDistributedTicketRegistry implements DisposableBean {

	/** memcached client shared by the registry. */
	protected final MemcachedClient client;

	/** expiry of ticket-granting tickets in memcached, in seconds. */
	protected final int tgtTimeout;

	/** expiry of service tickets in memcached, in seconds. */
	protected final int stTimeout;

	/**
	 * @param hostnames memcached servers, each "host:port"
	 * @param ticketGrantingTicketTimeOut TGT expiry in seconds
	 * @param serviceTicketTimeOut ST expiry in seconds
	 */
	public MemCacheTicketRegistry(final String[] hostnames, final int ticketGrantingTicketTimeOut, final int serviceTicketTimeOut) {
		try {
			this.client = new MemcachedClient(AddrUtil.getAddresses(Arrays.asList(hostnames)));
		} catch (final IOException e) {
			throw new IllegalArgumentException("Invalid memcached host specification.", e);
		}
		this.tgtTimeout = ticketGrantingTicketTimeOut;
		this.stTimeout = serviceTicketTimeOut;
	}

	public Ticket getTicket(final String ticketId) {
		try {
			final Ticket t = (Ticket) this.client.get(ticketId);
			if (t != null) {
				return getProxiedTicketInstance(t);
			}
		} catch (final Exception e) {
			log.error("Failed fetching " + ticketId, e);
		}
		return null;
	}

	/** Writes back a ticket changed through its proxy (use count, expiry). */
	protected void updateTicket(final Ticket ticket) {
		if (ticket instanceof TicketGrantingTicket) {
			handleSynchronousRequest(this.client.replace(ticket.getId(), this.tgtTimeout, ticket));
		} else if (ticket instanceof ServiceTicket) {
			handleSynchronousRequest(this.client.replace(ticket.getId(), this.stTimeout, ticket));
		}
	}

	protected boolean needsCallback() {
		return true;
	}

	/** Waits for a memcached write; false when it failed or was not done. */
	protected boolean handleSynchronousRequest(final Future<Boolean> f) {
		try {
			return f.get().booleanValue();
		} catch (final Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	public void destroy() throws Exception {
		this.client.shutdown();
	}
}

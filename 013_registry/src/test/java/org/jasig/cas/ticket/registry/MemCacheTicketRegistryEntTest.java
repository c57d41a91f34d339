/*
 * Runs two registries under different node names against one local memcached server. It checks
 * that a ticket added by either node can be read from both, while getTickets lists only the
 * tickets a node added itself, and that listing keeps up while another thread keeps adding. Each
 * test builds its ticket ids from System.nanoTime(), so leftovers of earlier runs on the shared
 * server do not collide, and destroys its registries in finally.
 */
package org.jasig.cas.ticket.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.authentication.ImmutableAuthentication;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;
import org.jasig.cas.ticket.support.TimeoutExpirationPolicy;
import org.junit.Test;

/** Needs memcached on 127.0.0.1:11211. */
public class MemCacheTicketRegistryEntTest {

	@Test
	public void ticketsLiveInMemcachedAndEachNodeListsItsOwn() throws Exception {
		final String[] hosts = {"127.0.0.1:11211"};
		// Both nodes share the same host list and the same two numeric settings; only the node
		// name differs, and that name is what keeps the two listings asserted below apart.
		final MemCacheTicketRegistryEnt node1 = new MemCacheTicketRegistryEnt(hosts, 60, 10, "node1");
		final MemCacheTicketRegistryEnt node2 = new MemCacheTicketRegistryEnt(hosts, 60, 10, "node2");
		try {
			final String suffix = Long.toString(System.nanoTime());
			final TimeoutExpirationPolicy policy = new TimeoutExpirationPolicy(60000);
			final TicketGrantingTicket tgt = new TicketGrantingTicketImpl("TGT-1-" + suffix,
					new ImmutableAuthentication(new SimplePrincipal("jdupont")), policy);
			node1.addTicket(tgt);
			// granted through the registry's proxy, which writes the TGT back
			final ServiceTicket st = ((TicketGrantingTicket) node1.getTicket(tgt.getId())).grantServiceTicket("ST-1-" + suffix,
					new SimpleWebApplicationServiceImpl("http://127.0.0.1:8102/app"), policy, false);
			node1.addTicket(st);
			final TicketGrantingTicket other = new TicketGrantingTicketImpl("TGT-2-" + suffix,
					new ImmutableAuthentication(new SimplePrincipal("mmartin")), policy);
			node2.addTicket(other);

			// read back from memcached, the TGT with its use count written back by the ST grant
			final TicketGrantingTicket read = (TicketGrantingTicket) node1.getTicket(tgt.getId(), TicketGrantingTicket.class);
			assertEquals("jdupont", read.getAuthentication().getPrincipal().getId());
			// One service ticket was granted, so the count read back from memcached must be 1; a
			// copy stored before the grant would not show it.
			assertEquals(1, read.getCountOfUses());
			assertEquals(st.getId(), node1.getTicket(st.getId()).getId());
			// the other node's TGT is readable here, but only node2 lists it
			assertEquals("mmartin", ((TicketGrantingTicket) node1.getTicket(other.getId())).getAuthentication().getPrincipal().getId());
			// ids and sorted both return sorted lists, so the comparison ignores the order in
			// which a registry hands back its tickets.
			assertEquals(ids(node1), sorted(tgt.getId(), st.getId()));
			assertEquals(ids(node2), sorted(other.getId()));

			// Deleting a ticket the node holds returns true; afterwards the id can no longer be
			// read and drops out of node1's listing, which leaves only the TGT.
			assertTrue(node1.deleteTicket(st.getId()));
			assertNull(node1.getTicket(st.getId()));
			assertEquals(ids(node1), sorted(tgt.getId()));
			// Each node deletes its own ticket, and node1's listing ends empty once its TGT is
			// gone.
			assertTrue(node2.deleteTicket(other.getId()));
			assertTrue(node1.deleteTicket(tgt.getId()));
			assertTrue(ids(node1).isEmpty());
		} finally {
			node1.destroy();
			node2.destroy();
		}
	}

	@Test
	public void listsItsTicketsWhileOthersAreAdded() throws Exception {
		final MemCacheTicketRegistryEnt node = new MemCacheTicketRegistryEnt(new String[] {"127.0.0.1:11211"}, 60, 10, "node");
		try {
			final String suffix = Long.toString(System.nanoTime());
			final TimeoutExpirationPolicy policy = new TimeoutExpirationPolicy(60000);
			// Adds 300 distinct TGTs from a second thread while the loop below keeps reading the
			// listing, so the node's reads and writes of its list overlap.
			final Thread logins = new Thread() {
				public void run() {
					for (int i = 0; i < 300; i++) {
						node.addTicket(new TicketGrantingTicketImpl("TGT-" + i + "-" + suffix,
								new ImmutableAuthentication(new SimplePrincipal("user" + i)), policy));
					}
				}
			};
			logins.start();
			while (logins.isAlive()) {
				node.getTickets();
			}
			// After the writer ends, all 300 adds must be listed; a lost add or an exception in
			// the writer thread shows up as a smaller count.
			assertEquals(300, node.getTickets().size());
		} finally {
			node.destroy();
		}
	}

	/**
	 * Collects a registry's ticket ids in sorted order, for comparison with the output of
	 * sorted().
	 */
	private static List<String> ids(final TicketRegistry registry) {
		final List<String> ids = new ArrayList<String>();
		for (final Ticket t : registry.getTickets()) {
			ids.add(t.getId());
		}
		java.util.Collections.sort(ids);
		return ids;
	}

	private static List<String> sorted(final String... ids) {
		final List<String> list = new ArrayList<String>(java.util.Arrays.asList(ids));
		java.util.Collections.sort(list);
		return list;
	}
}

/*
 * Keeps a record of the ticket ids this registry instance adds through the inherited cache client,
 * so the tickets it created can be listed later. addTicket stores granting and service tickets
 * with their own timeouts and records the id; deleteTicket removes the entry from the cache and
 * from the record; getTickets looks each recorded id up again and forgets ids whose tickets are
 * gone. The synchronized id list is the state these calls share.
 */
package org.jasig.cas.ticket.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;

public final class MemCacheTicketRegistryEnt extends MemCacheTicketRegistry{
	/**
	 * Only used to label the log lines written by getTickets.
	 */
	private String issuer;
	// ids of the tickets added through this registry instance, shared by the concurrent requests
	private List<String> ticketIdList = Collections.synchronizedList(new ArrayList<String>());
	
    public MemCacheTicketRegistryEnt(final String[] hostnames, final int ticketGrantingTicketTimeOut,
			 final int serviceTicketTimeOut, String issuer) {
    	super(hostnames, ticketGrantingTicketTimeOut, serviceTicketTimeOut);
    	this.issuer = issuer;
    }
    
    public void addTicket(final Ticket ticket){
    	 if (ticket instanceof TicketGrantingTicket) {
             log.debug(new StringBuilder("add TGT [").append(ticket.getId()).append("]").toString());
    		 handleSynchronousRequest(this.client.add(ticket.getId(), this.tgtTimeout, ticket));
         } 
    	 if (ticket instanceof ServiceTicket){
     		log.debug(new StringBuilder("add ST [").append(ticket.getId()).append("]").toString());
     		handleSynchronousRequest(this.client.add(ticket.getId(), this.stTimeout, ticket));
     	}
    	 // The id is recorded for any ticket passed in, even one of neither type.
    	 this.ticketIdList.add(ticket.getId());
    }
    
    public boolean deleteTicket(final String ticketId) {
        log.debug(new StringBuilder("delete ticket [").append(ticketId).append("]").toString());
    	// The delete is only started here; the id leaves the record before waiting, so it is
    	// dropped even when waiting on the result fails.
    	final Future<Boolean> f = this.client.delete(ticketId);
    	
    	//remove ticket id from list
    	this.ticketIdList.remove(ticketId);
    	
    	try {
            // Blocks until the cache answers; any failure while waiting is logged and reported as
            // false.
            return f.get().booleanValue();
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
    
    @Override
    public Collection<Ticket> getTickets() {
    	StringBuilder ticketIdListStr = new StringBuilder(" ");
    	List<Ticket> ticketList = new ArrayList<Ticket>();
    	// Count taken before pruning, so it may include ids whose tickets have already left the
    	// cache.
    	log.info(new StringBuilder("estimate number of ticket create by server [").append(issuer).append("] remaining [").append(ticketIdList.size()).append("]").toString());
    	if(ticketIdList != null && ticketIdList.size() > 0){
    		Iterator<String> ite = new ArrayList<String>(ticketIdList).iterator();
    		while(ite.hasNext()){
    			String ticketId = ite.next();
    			Ticket ticket = getTicket(ticketId);
    			if(ticket != null){
    				ticketList.add(ticket);
    				ticketIdListStr.append(new StringBuilder(String.valueOf(ticketId)).append("; ").toString());
    			}
    			else{
    				// ticket no longer in the cache, stop tracking it
    				log.debug(new StringBuilder("removing ticket [").append(ticketId).append("]").toString());
    				// The loop runs over a copy, so the requests adding or deleting tickets
    				// meanwhile cause no ConcurrentModificationException.
    				ticketIdList.remove(ticketId);
    			}
            }
    	}
    	// Count after the ids of vanished tickets were removed.
    	log.info(new StringBuilder("number of ticket create by server [").append(issuer).append("] remaining [").append(ticketIdList.size()).append("]").toString());
    	log.debug(new StringBuilder("get tickets [").append(ticketIdListStr.toString()).append("]").toString());
    	return ticketList;
    }
}

/*
 * Stand-in for the ENT platform's RessourceDao (outside code that no registry serves): the data
 * access of resources. 004 only holds it as a property; no member is called.
 */
package org.valnorex.socle.api.admin.dao;

public interface RessourceDao {
}

/*
 * Issues, validates and destroys CAS tickets, passing the request's porteur code to the
 * authentication manager whenever credentials are checked. The request-less overloads of create,
 * grant and destroy take the thread-bound request from currentRequest and forward to the
 * request-taking version. Ticket-granting tickets and proxy-granting tickets are kept in
 * ticketRegistry and service tickets in serviceTicketRegistry, and the two may be one store. Every
 * grant runs through the private four-argument grantServiceTicket, which checks the TGT, the
 * registered service and its SSO rule, re-authenticates when credentials are supplied, and only
 * then creates and stores the service ticket.
 */
package org.jasig.cas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.AuthenticationManagerEnt;
import org.jasig.cas.authentication.MutableAuthentication;
import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.PersistentIdGenerator;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.authentication.principal.ShibbolethCompatiblePersistentIdGenerator;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.jasig.cas.services.RegisteredService;
import org.jasig.cas.services.ServicesManager;
import org.jasig.cas.services.UnauthorizedProxyingException;
import org.jasig.cas.services.UnauthorizedServiceException;
import org.jasig.cas.services.UnauthorizedSsoServiceException;
import org.jasig.cas.ticket.ExpirationPolicy;
import org.jasig.cas.ticket.InvalidTicketException;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.TicketCreationException;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;
import org.jasig.cas.ticket.TicketValidationException;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.util.UniqueTicketIdGenerator;
import org.jasig.cas.validation.Assertion;
import org.jasig.cas.validation.ImmutableAssertionImpl;
import org.perf4j.aop.Profiled;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.github.inspektr.audit.annotation.Audit;

/**
 * Service CAS de l'ENT (bean centralAuthenticationService) : le comportement de CentralAuthenticationServiceImpl
 * de CAS 3.4.11 (registres de tickets, registre des services, politiques d'expiration, générateurs
 * d'identifiants), l'authentification passant par {@link AuthenticationManagerEnt#authenticate(Credentials, String)}
 * avec le porteur de la requête. Les méthodes sans requête prennent la requête HTTP en cours (RequestContextHolder).
 */
public class CentralAuthenticationServiceEntImpl implements CentralAuthenticationServiceEnt {

    /** Log instance for logging events, info, warnings, errors, etc. */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /** TicketRegistry for storing and retrieving tickets as needed. */
    @NotNull
    private TicketRegistry ticketRegistry;

    /** New Ticket Registry for storing and retrieving services tickets. Can point to the same one as the ticketRegistry variable. */
    @NotNull
    private TicketRegistry serviceTicketRegistry;

    /** Gestionnaire d'authentification tenant compte du porteur. */
    @NotNull
    private AuthenticationManagerEnt authenticationManager;

    /** UniqueTicketIdGenerator to generate ids for TicketGrantingTickets created. */
    @NotNull
    private UniqueTicketIdGenerator ticketGrantingTicketUniqueTicketIdGenerator;

    /** Map to contain the mappings of service->UniqueTicketIdGenerators */
    @NotNull
    private Map<String, UniqueTicketIdGenerator> uniqueTicketIdGeneratorsForService;

    /** Expiration policy for ticket granting tickets. */
    @NotNull
    private ExpirationPolicy ticketGrantingTicketExpirationPolicy;

    /** ExpirationPolicy for Service Tickets. */
    @NotNull
    private ExpirationPolicy serviceTicketExpirationPolicy;

    /** Implementation of Service Manager */
    @NotNull
    private ServicesManager servicesManager;

    /** Encoder to generate PseudoIds. */
    @NotNull
    private PersistentIdGenerator persistentIdGenerator = new ShibbolethCompatiblePersistentIdGenerator();

    /**
     * Base-interface logout. It forwards with the thread-bound request, which is null when no
     * request is bound, in which case the debug log shows a null porteur.
     */
    @Audit(
        action="TICKET_GRANTING_TICKET_DESTROYED",
        actionResolverName="DESTROY_TICKET_GRANTING_TICKET_RESOLVER",
        resourceResolverName="DESTROY_TICKET_GRANTING_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag = "DESTROY_TICKET_GRANTING_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public void destroyTicketGrantingTicket(final String ticketGrantingTicketId) {
        destroyTicketGrantingTicket(ticketGrantingTicketId, currentRequest());
    }

    /**
     * Logout for an explicit request. The request is used only for the debug message; the TGT is
     * looked up, expired and removed.
     */
    @Audit(
        action="TICKET_GRANTING_TICKET_DESTROYED",
        actionResolverName="DESTROY_TICKET_GRANTING_TICKET_RESOLVER",
        resourceResolverName="DESTROY_TICKET_GRANTING_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag = "DESTROY_TICKET_GRANTING_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public void destroyTicketGrantingTicket(final String ticketGrantingTicketId, final HttpServletRequest request) {
        // Only the id is required; Spring's Assert throws IllegalArgumentException for null.
        Assert.notNull(ticketGrantingTicketId);

        // The guard skips building the message and reading the porteur while debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Removing ticket [" + ticketGrantingTicketId + "] from registry (porteur [" + codePorteur(request) + "]).");
        }
        final TicketGrantingTicket ticket = (TicketGrantingTicket) this.ticketRegistry.getTicket(ticketGrantingTicketId, TicketGrantingTicket.class);

        // An unknown or already removed id returns quietly, so repeated logouts with the same id
        // do nothing.
        if (ticket == null) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Ticket found.  Expiring and then deleting.");
        }
        // The ticket is marked expired before it is removed, so a thread that already holds this
        // object, such as a grant in progress, sees isExpired() and rejects it.
        ticket.expire();
        this.ticketRegistry.deleteTicket(ticketGrantingTicketId);
    }

    /**
     * Base-interface grant with renewal credentials. The current request supplies the porteur used
     * to re-authenticate them.
     */
    @Audit(
        action="SERVICE_TICKET",
        actionResolverName="GRANT_SERVICE_TICKET_RESOLVER",
        resourceResolverName="GRANT_SERVICE_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag="GRANT_SERVICE_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public String grantServiceTicket(final String ticketGrantingTicketId, final Service service, final Credentials credentials) throws TicketException {
        return grantServiceTicket(ticketGrantingTicketId, service, credentials, currentRequest());
    }

    /**
     * Grant without credentials: the service ticket rests only on the existing TGT, subject to the
     * service and SSO checks in the shared path.
     */
    @Audit(
        action="SERVICE_TICKET",
        actionResolverName="GRANT_SERVICE_TICKET_RESOLVER",
        resourceResolverName="GRANT_SERVICE_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag="GRANT_SERVICE_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public String grantServiceTicket(final String ticketGrantingTicketId, final Service service) throws TicketException {
        return grantServiceTicket(ticketGrantingTicketId, service, null, currentRequest());
    }

    /**
     * Same grant without credentials, using the caller's request instead of the thread-bound one.
     */
    @Audit(
        action="SERVICE_TICKET",
        actionResolverName="GRANT_SERVICE_TICKET_RESOLVER",
        resourceResolverName="GRANT_SERVICE_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag="GRANT_SERVICE_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public String grantServiceTicket(final String ticketGrantingTicketId, final Service service, final HttpServletRequest request) throws TicketException {
        return grantServiceTicket(ticketGrantingTicketId, service, null, request);
    }

    /**
     * Each failure throws before anything is stored, so a rejected grant leaves both registries
     * unchanged.
     */
    private String grantServiceTicket(final String ticketGrantingTicketId, final Service service, final Credentials credentials, final HttpServletRequest request) throws TicketException {
        Assert.notNull(ticketGrantingTicketId, "ticketGrantingticketId cannot be null");
        Assert.notNull(service, "service cannot be null");

        final TicketGrantingTicket ticketGrantingTicket;
        // The TGT is read from ticketRegistry, never from serviceTicketRegistry.
        ticketGrantingTicket = (TicketGrantingTicket) this.ticketRegistry.getTicket(ticketGrantingTicketId, TicketGrantingTicket.class);

        if (ticketGrantingTicket == null) {
            throw new InvalidTicketException();
        }

        // The expiry check runs under the TGT's own lock, and an expired TGT is deleted from the
        // registry before the grant is rejected.
        synchronized (ticketGrantingTicket) {
            if (ticketGrantingTicket.isExpired()) {
                this.ticketRegistry.deleteTicket(ticketGrantingTicketId);
                throw new InvalidTicketException();
            }
        }

        final RegisteredService registeredService = this.servicesManager.findServiceBy(service);

        // A missing service and a disabled one both give UnauthorizedServiceException.
        if (registeredService == null || !registeredService.isEnabled()) {
            log.warn("ServiceManagement: Unauthorized Service Access. Service [" + service.getId() + "] not found in Service Registry.");
            throw new UnauthorizedServiceException();
        }

        // A service with SSO disabled may use a TGT without credentials only while its use count
        // is 0. With a count of 1 or more, the grant is refused unless credentials are supplied.
        if (!registeredService.isSsoEnabled() && credentials == null
            && ticketGrantingTicket.getCountOfUses() > 0) {
            log.warn("ServiceManagement: Service Not Allowed to use SSO.  Service [" + service.getId() + "]");
            throw new UnauthorizedSsoServiceException();
        }

        if (credentials != null) {
            try {
                final Authentication authentication = authenticate(credentials, request);
                final Authentication originalAuthentication = ticketGrantingTicket.getAuthentication();

                // Re-authentication must give the same principal and the same authentication
                // attributes as the TGT. Valid credentials of another user therefore still give
                // TicketCreationException.
                if (!(authentication.getPrincipal().equals(originalAuthentication.getPrincipal()) && authentication.getAttributes().equals(originalAuthentication.getAttributes()))) {
                    throw new TicketCreationException();
                }
            } catch (final AuthenticationException e) {
                // An authentication failure is wrapped as well, so callers see one exception type
                // for both wrong credentials and a principal mismatch.
                throw new TicketCreationException(e);
            }
        }

        // this code is a bit brittle by depending on the class name.  Future versions (i.e. CAS4 will know inherently how to identify themselves)
        final UniqueTicketIdGenerator serviceTicketUniqueTicketIdGenerator = this.uniqueTicketIdGeneratorsForService.get(service.getClass().getName());

        // The generator is looked up by the Service's class name. If no entry exists for that
        // name, it is null and this call throws NullPointerException. The last argument tells the
        // new ticket whether credentials were just presented.
        final ServiceTicket serviceTicket = ticketGrantingTicket.grantServiceTicket(
            serviceTicketUniqueTicketIdGenerator.getNewTicketId(ServiceTicket.PREFIX), service,
            this.serviceTicketExpirationPolicy, credentials != null);

        // Stored in serviceTicketRegistry, which is the same store as ticketRegistry unless a
        // separate one was set.
        this.serviceTicketRegistry.addTicket(serviceTicket);

        if (log.isInfoEnabled()) {
            // Used only for logging. One chained authentication is logged as a service ticket and
            // more than one as a proxy ticket, and the user shown is the principal of the last
            // entry.
            final List<Authentication> authentications = serviceTicket.getGrantingTicket().getChainedAuthentications();
            final String formatString = "Granted %s ticket [%s] for service [%s] for user [%s]";
            final String type;
            final String principalId = authentications.get(authentications.size() - 1).getPrincipal().getId();

            if (authentications.size() == 1) {
                type = "service";
            } else {
                type = "proxy";
            }

            log.info(String.format(formatString, type, serviceTicket.getId(), service.getId(), principalId));
        }

        return serviceTicket.getId();
    }

    /**
     * Creates a proxy-granting ticket from a service ticket. The credentials are authenticated
     * first, with the current request's porteur; then the service ticket must exist and be
     * unexpired, and its service must be registered, enabled and allowed to proxy.
     */
    @Audit(
        action="PROXY_GRANTING_TICKET",
        actionResolverName="GRANT_PROXY_GRANTING_TICKET_RESOLVER",
        resourceResolverName="GRANT_PROXY_GRANTING_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag="GRANT_PROXY_GRANTING_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public String delegateTicketGrantingTicket(final String serviceTicketId, final Credentials credentials) throws TicketException {

        Assert.notNull(serviceTicketId, "serviceTicketId cannot be null");
        Assert.notNull(credentials, "credentials cannot be null");

        try {
            // Authentication comes before the ticket lookup, so bad credentials give
            // TicketCreationException even when the service ticket id is also invalid.
            final Authentication authentication = authenticate(credentials, currentRequest());

            final ServiceTicket serviceTicket;
            serviceTicket = (ServiceTicket) this.serviceTicketRegistry.getTicket(serviceTicketId, ServiceTicket.class);

            // An expired service ticket is rejected here but not deleted.
            if (serviceTicket == null || serviceTicket.isExpired()) {
                throw new InvalidTicketException();
            }

            final RegisteredService registeredService = this.servicesManager.findServiceBy(serviceTicket.getService());

            // A missing service, a disabled one and one not allowed to proxy all give
            // UnauthorizedProxyingException.
            if (registeredService == null || !registeredService.isEnabled() || !registeredService.isAllowedToProxy()) {
                log.warn("ServiceManagement: Service Attempted to Proxy, but is not allowed.  Service: [" + serviceTicket.getService().getId() + "]");
                throw new UnauthorizedProxyingException();
            }

            // The service ticket creates the new ticket with the TGT id generator and the TGT
            // expiration policy, and it is stored in ticketRegistry like any TGT.
            final TicketGrantingTicket ticketGrantingTicket = serviceTicket.grantTicketGrantingTicket(
                this.ticketGrantingTicketUniqueTicketIdGenerator.getNewTicketId(TicketGrantingTicket.PREFIX),
                authentication, this.ticketGrantingTicketExpirationPolicy);

            this.ticketRegistry.addTicket(ticketGrantingTicket);

            return ticketGrantingTicket.getId();
        } catch (final AuthenticationException e) {
            // Only authentication failures are wrapped; invalid-ticket and proxying exceptions
            // pass through as thrown.
            throw new TicketCreationException(e);
        }
    }

    /**
     * Checks a service ticket against the service presenting it and builds the assertion released
     * to that service.
     */
    @Audit(
        action="SERVICE_TICKET_VALIDATE",
        actionResolverName="VALIDATE_SERVICE_TICKET_RESOLVER",
        resourceResolverName="VALIDATE_SERVICE_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag="VALIDATE_SERVICE_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public Assertion validateServiceTicket(final String serviceTicketId, final Service service) throws TicketException {
        Assert.notNull(serviceTicketId, "serviceTicketId cannot be null");
        Assert.notNull(service, "service cannot be null");

        final ServiceTicket serviceTicket = (ServiceTicket) this.serviceTicketRegistry.getTicket(serviceTicketId, ServiceTicket.class);

        // The registered service is checked before the ticket's existence, so a missing or
        // disabled service is refused even when the ticket id is valid.
        final RegisteredService registeredService = this.servicesManager.findServiceBy(service);

        if (registeredService == null || !registeredService.isEnabled()) {
            log.warn("ServiceManagement: Service does not exist is not enabled, and thus not allowed to validate tickets.   Service: [" + service.getId() + "]");
            throw new UnauthorizedServiceException("Service not allowed to validate tickets.");
        }

        if (serviceTicket == null) {
            log.info("ServiceTicket [" + serviceTicketId + "] does not exist.");
            throw new InvalidTicketException();
        }

        try {
            // Under the ticket's lock, the expiry check and isValidFor act as one step for
            // concurrent validations of the same ticket.
            synchronized (serviceTicket) {
                if (serviceTicket.isExpired()) {
                    log.info("ServiceTicket [" + serviceTicketId + "] has expired.");
                    throw new InvalidTicketException();
                }

                // A ticket issued for another service gives TicketValidationException, which
                // carries the ticket's own service.
                if (!serviceTicket.isValidFor(service)) {
                    log.error("ServiceTicket [" + serviceTicketId + "] with service [" + serviceTicket.getService().getId() + " does not match supplied service [" + service + "]");
                    throw new TicketValidationException(serviceTicket.getService());
                }
            }

            final List<Authentication> chainedAuthenticationsList = serviceTicket.getGrantingTicket().getChainedAuthentications();
            final int chainedAuthenticationsSize = chainedAuthenticationsList.size();
            // The last chained authentication is the one whose principal is released; in a chain
            // of 3 that is index 2.
            final Authentication authentication = chainedAuthenticationsList.get(chainedAuthenticationsSize - 1);
            final Principal principal = authentication.getPrincipal();
            // For anonymous-access services the login id is replaced by the value
            // persistentIdGenerator derives from the principal and the ticket's service.
            final String principalId = registeredService.isAnonymousAccess()
                ? this.persistentIdGenerator.generate(principal, serviceTicket.getService()) : principal.getId();
            final Authentication authToUse;

            // Only allowed attributes that the principal actually holds with non-null values are
            // released; with allowed [mail, uid] and a principal holding uid and cn, only uid goes
            // out.
            if (!registeredService.isIgnoreAttributes()) {
                final Map<String, Object> attributes = new HashMap<String, Object>();

                for (final String attribute : registeredService.getAllowedAttributes()) {
                    final Object value = principal.getAttributes().get(attribute);

                    if (value != null) {
                        attributes.put(attribute, value);
                    }
                }

                // A new principal and authentication are built instead of changing the stored
                // ones, so the filtering affects only this assertion.
                final Principal modifiedPrincipal = new SimplePrincipal(principalId, attributes);
                final MutableAuthentication mutableAuthentication = new MutableAuthentication(
                    modifiedPrincipal, authentication.getAuthenticatedDate());
                // Authentication-level attributes, unlike principal attributes, are copied in
                // full.
                mutableAuthentication.getAttributes().putAll(authentication.getAttributes());
                mutableAuthentication.getAuthenticatedDate().setTime(authentication.getAuthenticatedDate().getTime());
                authToUse = mutableAuthentication;
            } else {
                // The stored authentication is passed on as it is.
                authToUse = authentication;
            }

            final List<Authentication> authentications = new ArrayList<Authentication>();

            // Earlier chain entries are kept in order and only the last is replaced; a chain of 3
            // gives stored entries 0 and 1 plus authToUse.
            for (int i = 0; i < chainedAuthenticationsSize - 1; i++) {
                authentications.add(serviceTicket.getGrantingTicket().getChainedAuthentications().get(i));
            }
            authentications.add(authToUse);

            return new ImmutableAssertionImpl(authentications, serviceTicket.getService(), serviceTicket.isFromNewLogin());
        } finally {
            // Reached only with a non-null ticket, since a null ticket throws before the try. Any
            // ticket that reports expired, whether validation succeeded or failed, is removed from
            // serviceTicketRegistry.
            if (serviceTicket.isExpired()) {
                this.serviceTicketRegistry.deleteTicket(serviceTicketId);
            }
        }
    }

    /**
     * Base-interface login. It forwards with the thread-bound request, or null outside one, so
     * authentication receives that request's porteur.
     */
    @Audit(
        action="TICKET_GRANTING_TICKET",
        actionResolverName="CREATE_TICKET_GRANTING_TICKET_RESOLVER",
        resourceResolverName="CREATE_TICKET_GRANTING_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag = "CREATE_TICKET_GRANTING_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public String createTicketGrantingTicket(final Credentials credentials) throws TicketCreationException {
        return createTicketGrantingTicket(credentials, currentRequest());
    }

    /**
     * Authenticates the credentials against the request's porteur and, only on success, stores a
     * new TGT in ticketRegistry and returns its id.
     */
    @Audit(
        action="TICKET_GRANTING_TICKET",
        actionResolverName="CREATE_TICKET_GRANTING_TICKET_RESOLVER",
        resourceResolverName="CREATE_TICKET_GRANTING_TICKET_RESOURCE_RESOLVER")
    @Profiled(tag = "CREATE_TICKET_GRANTING_TICKET", logFailuresSeparately = false)
    @Transactional(readOnly = false)
    public String createTicketGrantingTicket(final Credentials credentials, final HttpServletRequest request) throws TicketCreationException {
        Assert.notNull(credentials, "credentials cannot be null");

        try {
            final Authentication authentication = authenticate(credentials, request);

            final TicketGrantingTicket ticketGrantingTicket = new TicketGrantingTicketImpl(
                this.ticketGrantingTicketUniqueTicketIdGenerator.getNewTicketId(TicketGrantingTicket.PREFIX),
                authentication, this.ticketGrantingTicketExpirationPolicy);

            this.ticketRegistry.addTicket(ticketGrantingTicket);
            return ticketGrantingTicket.getId();
        } catch (final AuthenticationException e) {
            // The cause is kept, so the original authentication error stays visible to callers.
            throw new TicketCreationException(e);
        }
    }

    /**
     * Authentifie les identifiants sur le porteur de la requête.
     */
    private Authentication authenticate(final Credentials credentials, final HttpServletRequest request) throws AuthenticationException {
        // The porteur, including null when there is no request, is passed to the manager as it is;
        // the manager decides what null means.
        return this.authenticationManager.authenticate(credentials, codePorteur(request));
    }

    /**
     * @return le code porteur de la requête, null sans requête.
     */
    private static String codePorteur(final HttpServletRequest request) {
        // A null request gives null without calling RequestUtils.
        return request == null ? null : RequestUtils.getPorteurFormRequest(request);
    }

    /**
     * @return la requête HTTP en cours (DispatcherServlet), null hors requête.
     */
    private static HttpServletRequest currentRequest() {
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Any other RequestAttributes type, or none bound to the thread, gives null.
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }

    /**
     * Method to set the TicketRegistry.
     *
     * @param ticketRegistry the TicketRegistry to set.
     */
    public void setTicketRegistry(final TicketRegistry ticketRegistry) {
        // Also fills serviceTicketRegistry while it is still unset, so one registry serves both
        // kinds of ticket by default.
        this.ticketRegistry = ticketRegistry;

        if (this.serviceTicketRegistry == null) {
            this.serviceTicketRegistry = ticketRegistry;
        }
    }

    /**
     * An explicit service-ticket registry wins in either setter order: set first,
     * setTicketRegistry leaves it in place; set later, it replaces the copy.
     */
    public void setServiceTicketRegistry(final TicketRegistry serviceTicketRegistry) {
        this.serviceTicketRegistry = serviceTicketRegistry;
    }

    /**
     * @param authenticationManager le gestionnaire d'authentification ENT (bean authenticationManager).
     */
    public void setAuthenticationManager(final AuthenticationManagerEnt authenticationManager) {
        // Every authentication in this class passes the credentials together with the porteur code
        // to this manager.
        this.authenticationManager = authenticationManager;
    }

    /**
     * Also applies to the proxy-granting tickets created in delegateTicketGrantingTicket.
     */
    public void setTicketGrantingTicketExpirationPolicy(final ExpirationPolicy ticketGrantingTicketExpirationPolicy) {
        this.ticketGrantingTicketExpirationPolicy = ticketGrantingTicketExpirationPolicy;
    }

    /**
     * Generates the ids of both TGTs and proxy-granting tickets.
     */
    public void setTicketGrantingTicketUniqueTicketIdGenerator(final UniqueTicketIdGenerator uniqueTicketIdGenerator) {
        this.ticketGrantingTicketUniqueTicketIdGenerator = uniqueTicketIdGenerator;
    }

    /**
     * Applied to every service ticket granted here.
     */
    public void setServiceTicketExpirationPolicy(final ExpirationPolicy serviceTicketExpirationPolicy) {
        this.serviceTicketExpirationPolicy = serviceTicketExpirationPolicy;
    }

    /**
     * Keys must be exact Service class names from getClass().getName(); an entry for a superclass
     * does not match a subclass.
     */
    public void setUniqueTicketIdGeneratorsForService(final Map<String, UniqueTicketIdGenerator> uniqueTicketIdGeneratorsForService) {
        this.uniqueTicketIdGeneratorsForService = uniqueTicketIdGeneratorsForService;
    }

    public void setServicesManager(final ServicesManager servicesManager) {
        this.servicesManager = servicesManager;
    }

    /**
     * Replaces the default ShibbolethCompatiblePersistentIdGenerator, which is consulted only for
     * anonymous-access services.
     */
    public void setPersistentIdGenerator(final PersistentIdGenerator persistentIdGenerator) {
        this.persistentIdGenerator = persistentIdGenerator;
    }
}

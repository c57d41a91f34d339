/*
 * Contract for turning an authorization code and a service value into an Assertion, reporting
 * OAuth failures as OAuthProblemException.
 */
package com.quaralia.sso.client.validation;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;

public interface TicketValidator {

	Assertion validate(String code, String service) throws OAuthProblemException;
	
}

/*
 * Read-only view of one login: its tokens, authorization code, login id and validity window. It is
 * serializable so it can be kept in an HTTP session.
 */
package com.quaralia.sso.client.validation;

import java.io.Serializable;
import java.util.Date;

public interface Assertion extends Serializable {

	Date getValidFromDate();

	Date getValidUntilDate();

	String getAccessToken();

	String getRefreshToken();
	
	String getLoginId();

	String getCode();
	
}

/*
 * Immutable record of one login built after a code exchange: login id, access and refresh tokens,
 * the code that was redeemed, and a validity window. The window starts when the object is
 * constructed and ends expiresIn seconds later. The receiving filter creates one per successful
 * exchange and keeps it in the session.
 */
package com.quaralia.sso.client.validation;

import java.util.Calendar;
import java.util.Date;

public final class AssertionImpl implements Assertion {

	private static final long serialVersionUID = -7767943925833639221L;

	private final Date validFromDate;

	private final Date validUntilDate;

	private final String accessToken;

	private final String refreshToken;

	private final String loginId;

	private final String code;

	public AssertionImpl(String loginId, String accessToken, String refreshToken,
                         String code, Long expiresIn) {

		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.loginId = loginId;
		this.code = code;
		
		// The window is computed once from the wall clock at construction. For example, expiresIn
		// 3600 gives a validUntilDate one hour after validFromDate. A null expiresIn makes both
		// dates equal.
		this.validFromDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(validFromDate);
		// Calendar.add takes an int, so the Long is narrowed with intValue before being added as
		// seconds.
		calendar.add(Calendar.SECOND, expiresIn == null ? 0 : expiresIn.intValue());
		this.validUntilDate = calendar.getTime();

	}

	public Date getValidFromDate() {
		return this.validFromDate;
	}

	public Date getValidUntilDate() {
		return this.validUntilDate;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String getRefreshToken() {
		return this.refreshToken;
	}
	
	public String getCode() {
		return code;
	}

	public String getLoginId() {
		return loginId;
	}
	
}

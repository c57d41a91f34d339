package org.jasig.cas.client.filter;

import javax.servlet.FilterChain;

/**
 * Holds the original chain that a {@link CasFilterChain} passes the request to after its filters.
 */
public class CasFilterVO {
	private FilterChain chain;

	public CasFilterVO(FilterChain chain) {
		this.chain = chain;
	}

	public FilterChain getChain() {
		return chain;
	}

}

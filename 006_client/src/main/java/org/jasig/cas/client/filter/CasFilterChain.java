/*
 * Runs an array of filters in order, then passes the request to the chain held by casFilterVO.
 * Each doFilter call moves a shared position forward and hands this chain to the filter, so when a
 * filter calls chain.doFilter the next filter runs.
 */
package org.jasig.cas.client.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CasFilterChain implements FilterChain {
	private CasFilterVO casFilterVO;
	private Filter[] filters;
	private int currentPosition = 0;

	public CasFilterChain(CasFilterVO casFilterVO, Filter[] filters) {
		this.casFilterVO = casFilterVO;
		this.filters = filters;
	}

	public void doFilter(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
		if (currentPosition == filters.length) {
			casFilterVO.getChain().doFilter(request, response);
		} else {
			// The position is raised before the call, so a nested call from the filter sees the
			// next index. It is never reset, so an instance walks the array only once.
			currentPosition++;
			filters[currentPosition - 1].doFilter(request, response, this);
		}
	}

}

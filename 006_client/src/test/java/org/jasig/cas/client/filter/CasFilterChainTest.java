/*
 * Checks that CasFilterChain runs its filters in array order and then hands the request to the
 * chain held by CasFilterVO.
 */
package org.jasig.cas.client.filter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

public class CasFilterChainTest {

	/**
	 * Records the order of calls; JUnit makes a new instance per test, so each test starts with an
	 * empty list.
	 */
	private final List<String> ran = new ArrayList<String>();

	@Test
	public void runsTheFiltersInOrderThenTheOriginalChain() throws Exception {
		final FilterChain original = (request, response) -> ran.add("chain");
		// Null request and response are enough because neither the filters nor the original chain
		// read them.
		new CasFilterChain(new CasFilterVO(original), new Filter[] {filter("a"), filter("b")}).doFilter(null, null);
		assertEquals(Arrays.asList("a", "b", "chain"), ran);
	}

	private Filter filter(final String name) {
		return new Filter() {
			public void init(FilterConfig filterConfig) {
			}

			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
					throws IOException, ServletException {
				ran.add(name);
				// Without this call the next filter and the original chain would not run, and the
				// list would end at this name.
				chain.doFilter(request, response);
			}

			public void destroy() {
			}
		};
	}
}

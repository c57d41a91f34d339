/*
 * Wraps an HTTP request so that headers added through setMyHeader are seen ahead of the wrapped
 * request's own headers. Each added pair is kept as one "name value" string and split back apart
 * on lookup.
 */
package org.jasig.cas.client.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper adding headers on top of those of the wrapped request.
 */
public class FakeHeadersRequest extends HttpServletRequestWrapper {

    // Each entry is stored as "name value"
    List<String> headers = new ArrayList<>();

    public FakeHeadersRequest(final HttpServletRequest request) {
        super(request);
    }

    public void setMyHeader(final String name, final String value) {
        System.out.println("SSO-Dev Set headers " + name + " : " + value);
        headers.add(name + " " + value);
    }

    /**
     * Scans the added headers in insertion order, so the first pair set for a name wins, and asks
     * the wrapped request only when none matches. Splitting at the first space with limit 2 keeps
     * an empty value: "ENT_USERID " gives ["ENT_USERID", ""] and returns "".
     */
    @Override
    public String getHeader(final String name) {
        HttpServletRequest request = (HttpServletRequest) super.getRequest();
        if (null == name) {
            return null;
        }

        try {
            for (String header : headers) {
                String[] values = header.split(" ", 2);
                if (name.equals(values[0])) {
                    return values[1];
                }
            }
        } catch (Exception e) {
            System.out.println("SSO-Dev ERROR " + e.getMessage());
        }

        return request.getHeader(name);
    }

    /**
     * Lists the wrapped request's names followed by the added names without removing duplicates,
     * so a name present in both appears twice.
     */
    @Override
    public Enumeration getHeaderNames() {
        List list = new ArrayList();
        HttpServletRequest request = (HttpServletRequest) super.getRequest();

        Enumeration e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String n = (String) e.nextElement();
            list.add(n);
        }

        for (String header : headers) {
            String[] values = header.split(" ");
            if (null != values[0]) {
                list.add(values[0]);
            }
        }

        return Collections.enumeration(list);
    }

}

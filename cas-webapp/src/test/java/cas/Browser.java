/*
 * A small HTTP client over HttpURLConnection that keeps one cookie jar and a set of extra headers
 * across requests. After each request it leaves the status, Location, Content-Type and body in
 * public fields for the test to read. get and post both go through send. field reads a hidden
 * input of the last body, submit uses it to replay the login form's lt and execution, and login
 * chains a GET of the login page, that submit and ticket().
 */
package cas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A browser for the tests: keeps its cookies, does not follow redirects. */
public class Browser {

    /**
     * Maps cookie name to value; updated from every response's Set-Cookie headers and sent back on
     * every request.
     */
    public final Map<String, String> cookies = new LinkedHashMap<String, String>();
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    public int status;
    public String location;
    public String body;
    /** Content-Type of the last response. */
    public String type;

    public Browser get(final String url) throws Exception {
        return send(url, null);
    }

    /** Posts a form given as name, value, name, value... */
    public Browser post(final String url, final String... form) throws Exception {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Names are written as given and values are URL-encoded: post(url, "a", "x y", "b",
            // "1") sends a=x+y&b=1. The array must hold an even count of strings.
            b.append(b.length() == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        return send(url, b.toString());
    }

    /** The value of a hidden field of the last page. */
    public String field(final String name) {
        // Matches only name="..." value="..." in that order with a single space between, and
        // returns the first match. The name is placed into the regex as given.
        final Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(this.body);
        return m.find() ? m.group(1) : null;
    }

    /** Submits the last page's login form (its lt and execution) with the given fields. */
    public Browser submit(final String url, final String... fields) throws Exception {
        final String[] form = new String[fields.length + 4];
        form[0] = "lt";
        form[1] = field("lt");
        form[2] = "execution";
        form[3] = field("execution");
        // The caller's fields follow the four lt and execution entries, keeping the name, value
        // pairing that post expects.
        System.arraycopy(fields, 0, form, 4, fields.length);
        return post(url, form);
    }

    /** Signs in on the login form of the service: the service ticket, or null with the page in body. */
    public String login(final CasServer cas, final String service, final String username, final String password)
            throws Exception {
        final String url = cas.url("/login?service=" + URLEncoder.encode(service, "UTF-8"));
        get(url);
        submit(url, "_eventId", "submit", "username", username, "password", password);
        return ticket();
    }

    /** The ticket of the redirect, or null. */
    public String ticket() {
        // Takes everything after the first ticket= in Location, 7 being the length of ticket=: a
        // Location ending in ?ticket=ST-1-abc gives ST-1-abc. Any status other than 302 gives
        // null.
        return this.status == 302 && this.location.contains("ticket=") ? this.location.substring(this.location.indexOf("ticket=") + 7) : null;
    }

    private Browser send(final String url, final String form) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the test can read the 302 and the Location that carries
        // the ticket.
        c.setInstanceFollowRedirects(false);
        final StringBuilder cookie = new StringBuilder();
        for (final Map.Entry<String, String> e : this.cookies.entrySet()) {
            cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
        }
        if (cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie.toString());
        }
        for (final Map.Entry<String, String> e : this.headers.entrySet()) {
            c.setRequestProperty(e.getKey(), e.getValue());
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        this.status = c.getResponseCode();
        this.location = c.getHeaderField("Location");
        this.type = c.getContentType();
        final List<String> set = c.getHeaderFields().get("Set-Cookie");
        if (set != null) {
            for (final String s : set) {
                final String pair = s.split(";", 2)[0];
                final int eq = pair.indexOf('=');
                // Only the name=value part before the first ; is kept. A cookie sent with
                // max-age=0 or the 1970 expiry date is dropped from the jar; any other Set-Cookie
                // replaces the stored value under its name.
                if (s.toLowerCase().contains("max-age=0") || s.toLowerCase().contains("expires=thu, 01-jan-1970")) {
                    this.cookies.remove(pair.substring(0, eq));
                } else {
                    this.cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        // For status 400 and above the body comes only from getErrorStream, which may be null,
        // hence the check below.
        final InputStream in = this.status >= 400 ? c.getErrorStream() : c.getInputStream();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        this.body = bytes.toString("UTF-8");
        return this;
    }
}

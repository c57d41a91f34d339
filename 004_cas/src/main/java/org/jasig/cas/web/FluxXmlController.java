/*
 * Fetches the catalogue feed for the carrier found in the request and passes its text to the
 * configured view under the model key "FLUX". handleRequestInternal gets the carrier code, asks
 * ressourceBusiness for the catalogue URL, and opens the connection either through the configured
 * HTTP proxy or directly, using isProxyException to decide. It then forwards the caller's
 * ticket-granting cookie, reads the body line by line and joins the lines. Any failure is logged,
 * and the view is still rendered with whatever text was read, which may be empty. configAppli,
 * ressourceBusiness, ticketGrantingTicketCookieGenerator and serviceView must be set before the
 * first request.
 */
package org.jasig.cas.web;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.util.CnsTrustManager;
import org.jasig.cas.util.RequestUtils;
import org.jasig.cas.web.support.CookieRetrievingCookieGenerator;
import org.valnorex.socle.api.admin.business.RessourceBusiness;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Affichage d'un flux XML.
 * <p>
 * Nécessite le porteur en paramètre pour déterminer l'URL du catalogue.
 * </p>
 * 
 */
public final class FluxXmlController extends AbstractController {

  /** Central Authentication Service. */
  @Null
  private CentralAuthenticationService centralAuthenticationService;

  /** CookieGenerator for TicketGrantingTickets. */
  @NotNull
  private CookieRetrievingCookieGenerator ticketGrantingTicketCookieGenerator;

  /** CookieGenerator for CASPRIVACY cookie. */
  @NotNull
  private CookieRetrievingCookieGenerator warnCookieGenerator;

  /** View if service ticket request is successful. */
  @NotNull
  private String serviceView;

  /** Flag to indicate that we should follow the service redirects. */
  private boolean followServiceRedirects;

  /** Config appli. */
  private ConfigAppli configAppli;

  private RessourceBusiness ressourceBusiness;

  public FluxXmlController() {
    // In Spring's WebContentGenerator a value of zero sends headers that stop the response from
    // being cached, so every request fetches the feed again.
    setCacheSeconds(0);
  }

  @Override
  protected ModelAndView handleRequestInternal(final HttpServletRequest request,
                                               final HttpServletResponse response)
          throws Exception {

    // Declared outside the try so the view can still be built after a failure; it then holds the
    // lines read before the error, or nothing.
    final StringBuffer res = new StringBuffer();

    try {
      String nomCookieStr = this.ticketGrantingTicketCookieGenerator.getCookieName();
      // The Cookie header is built as "name=" plus the value; when the browser sent no such cookie
      // the value is the empty default, giving just "name=".
      String myCookie = nomCookieStr + "=";

      String codePorteurStr = RequestUtils.getPorteurFormRequest(request);
      logger.debug("codePorteurStr [" + codePorteurStr + "]");
      String urlStr = ressourceBusiness.getUrlCatalogueCNS(codePorteurStr);

      logger.debug("urlStr [" + urlStr + "]");

      URL url = new URL(urlStr);
      URLConnection urlConn;
      String useProxyStr = configAppli.getProprieteStr("USE_PROXY");
      logger.debug("useProxyStr [" + useProxyStr + "]");
      String proxyExceptionsStr = configAppli.getProprieteStr("PROXY_EXCEPTIONS");
      logger.debug("proxyExceptionsStr [" + proxyExceptionsStr + "]");
      // The proxy is used only when USE_PROXY parses as "true", ignoring case, and the host is not
      // excepted; a missing or other value connects directly. Because of short-circuiting, the
      // exception list is only read when the proxy is enabled.
      if (Boolean.parseBoolean(useProxyStr) && !isProxyException(url.getHost(), proxyExceptionsStr)) {
        String proxyServerStr = configAppli.getProprieteStr("PROXY_SERVER");
        String proxyPortStr = configAppli.getProprieteStr("PROXY_PORT");
        // A non-numeric PROXY_PORT throws NumberFormatException here; the outer catch logs it and
        // the view gets an empty feed.
        InetSocketAddress proxyAdress = new InetSocketAddress(proxyServerStr, Integer.parseInt(proxyPortStr));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAdress);
        logger.debug("Proxy set : " + proxy.address().toString());
        urlConn = url.openConnection(proxy);
      } else {
        urlConn = url.openConnection();
      }
      // Must run before getInputStream, because HttpsURLConnection rejects a new socket factory
      // once it is connected; the same holds for the Cookie request property below.
      trustAllHttpsCertificates(urlConn);
      myCookie += getCookieValue(request.getCookies(), nomCookieStr, "");
      logger.debug("Cookie [" + nomCookieStr + "]");
      urlConn.setRequestProperty("Cookie", myCookie);

      BufferedReader in = new BufferedReader(
              new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
      String line;
      // readLine strips line terminators, so a body "a\nb" is stored as "ab".
      while ((line = in.readLine()) != null) {
        res.append(line);
        logger.debug(line);
      }
      in.close();

    } catch (Exception e) {
      // Catching every Exception means connection, lookup and parsing errors never reach the
      // caller; they only show up in the log and as an empty or partial FLUX.
      logger.error("Erreur lors de la lecture du flux", e);
    }

    final ModelAndView success = new ModelAndView(this.serviceView);
    success.addObject("FLUX", res.toString());

    return success;
  }

  /**
   * Matches the host against a comma-separated list; spaces are removed first, so "*.example.org,
   * localhost" becomes two entries. Entries with "*" become regexes that must match the whole
   * host, and other entries need an exact, case-sensitive match. For example, host
   * "cas.example.org" matches ".*\.example\.org" and returns true. A null or empty host returns
   * false.
   */
  public boolean isProxyException(String host, String proxyExceptions) {
    if (StringUtils.isNotEmpty(host)) {
      String[] exceptions = proxyExceptions.replace(" ", "").split(",");
      for (String exception : exceptions) {
        if (StringUtils.isNotEmpty(exception) && exception.contains("*")) {
          // Dots are escaped so they match only a literal dot, and each "*" becomes ".*", matching
          // any run of characters including none.
          String exceptionPattern = exception.replace(".", "\\.").replace("*", ".*");
          Pattern pattern = Pattern.compile(exceptionPattern);
          Matcher matcher = pattern.matcher(host);
          if (matcher.matches()) {
            return true;
          }
        } else {
          if (host.equals(exception)) {
            return true;
          }
        }
      }
      return false;
    }
    return false;
  }

  /**
   * @param ticketGrantingTicketCookieGenerator The ticketGrantingTicketCookieGenerator to set.
   */
  public void setTicketGrantingTicketCookieGenerator(
          final CookieRetrievingCookieGenerator ticketGrantingTicketCookieGenerator) {
    this.ticketGrantingTicketCookieGenerator = ticketGrantingTicketCookieGenerator;
  }

  /**
   * @param warnCookieGenerator The warnCookieGenerator to set.
   */
  public void setWarnCookieGenerator(
          final CookieRetrievingCookieGenerator warnCookieGenerator) {
    this.warnCookieGenerator = warnCookieGenerator;
  }

  /**
   * @param centralAuthenticationService The centralAuthenticationService to set.
   */
  public void setCentralAuthenticationService(
          final CentralAuthenticationService centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  /**
   * @param followServiceRedirects The followServiceRedirects to set.
   */
  public void setFollowServiceRedirects(final boolean followServiceRedirects) {
    this.followServiceRedirects = followServiceRedirects;
  }

  /**
   * @param serviceView The serviceView to set.
   */
  public void setServiceView(final String serviceView) {
    this.serviceView = serviceView;
  }

  /**
   * Installs the CNS trust manager on this connection only, when it is an HTTPS one.
   */
  private static void trustAllHttpsCertificates(URLConnection urlConn) throws Exception {

    TrustManager[] trustAllCerts = new TrustManager[1];
    TrustManager tm = new CnsTrustManager();
    trustAllCerts[0] = tm;

    // Null key managers and a null SecureRandom select the defaults; only the trust decisions come
    // from CnsTrustManager.
    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, trustAllCerts, null);
    // Plain HTTP connections are left unchanged; the context is built anyway but not used.
    if (urlConn instanceof HttpsURLConnection) {
      ((HttpsURLConnection) urlConn).setSSLSocketFactory(
              sc.getSocketFactory());
    }
  }

  /**
   * Returns the value of the first cookie whose name equals cookieName, so a later duplicate is
   * ignored. A null array, which the servlet API returns when the request has no cookies, yields
   * defaultValue.
   */
  public static String getCookieValue(Cookie[] cookies, String cookieName,
                                      String defaultValue) {
    if (cookies == null) {
      return defaultValue;
    }
    for (int i = 0; i < cookies.length; i++) {
      Cookie cookie = cookies[i];
      if (cookieName.equals(cookie.getName())) {
        return cookie.getValue();
      }
    }
    return defaultValue;
  }

  public void setConfigAppli(ConfigAppli configAppli) {
    this.configAppli = configAppli;
  }

  /**
   * Needed before any request: handleRequestInternal uses it to turn the carrier code into the
   * catalogue URL.
   */
  public void setRessourceBusiness(RessourceBusiness ressourceBusiness) {
    this.ressourceBusiness = ressourceBusiness;
  }
}

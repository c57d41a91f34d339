/*
 * Stand-in for the OAuth2 sign-in server of 003_client with its organisation and message APIs, on
 * 127.0.0.1:9003 (clients, users, units, roles and modules from oauth2-server.json):
 * /oauth2/authorize signs a user in and sends the browser back to redirect_uri with ?code=;
 * /oauth2/token exchanges a code (authorization_code) or the client's id and secret
 * (client_credentials) for a bearer token that lasts the client's lifetime; /oauth2/loginid answers
 * the token's login id; /oauth2/checktoken checks a token; /organization/<op> and
 * /rest/message/<op> answer from the directory and the stored messages, for tokens whose client
 * subscribes to that API (errors expired_token, invalid_token, unsubscribed_api).
 */
package stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Builds one instance from the oauth2-server.json resource beside the class and registers its
 * methods as handlers, all synchronized on that instance, so the codes, tokens, directory users,
 * increments, messages and push users are shared and changed one request at a time. A successful
 * form sign-in stores a code that the token handler removes on first use, so each code redeems
 * once. The loginid, checktoken, organization and message handlers go through the private token
 * lookup, which sends its own error and returns null. updateFrameUser edits the loaded users in
 * place and appends increments that updateIncrementSnapShot marks updated; nothing is written
 * back, so changes last only while the process runs.
 */
public final class OAuth2Server {

    public static final int PORT = 9003;

    /** Query keys of the message list operations that must equal the stored message's value. */
    private static final String[] MESSAGE_KEYS = {"typeID", "urgencyLevel", "status", "appKey", "isNoNeedRemind",
        "clientIdentifier", "clientIdentifier2", "clientIdentifier3", "clientIdentifier4", "clientIdentifier5",
        "clientIdentifier6"};

    private final JSONObject data;
    /** code -> {client id, login id, redirect_uri}, used once. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** token -> {client id, login id or null, expiry in ms}. */
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final List<JSONObject> increments = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> pushUsers = new HashMap<>();

    private OAuth2Server() throws IOException {
        try (InputStream in = OAuth2Server.class.getResourceAsStream("oauth2-server.json")) {
            data = JSON.parseObject(Http.body(in));
        }
    }

    public static HttpServer start() throws IOException {
        final OAuth2Server oauth = new OAuth2Server();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/oauth2/authorize", oauth::authorize);
        server.createContext("/oauth2/token", oauth::token);
        server.createContext("/oauth2/loginid", oauth::loginId);
        server.createContext("/oauth2/checktoken", oauth::checkToken);
        server.createContext("/organization/", oauth::organization);
        server.createContext("/rest/message/", oauth::message);
        server.start();
        return server;
    }

    private synchronized void authorize(final HttpExchange ex) throws IOException {
        final Map<String, String> p = params(ex, true);
        final String redirect = p.getOrDefault("redirect_uri", "");
        if (client(p.get("client_id")) == null || redirect.isEmpty()) {
            Http.send(ex, 400, "text/plain", "unknown client_id or missing redirect_uri");
            return;
        }
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            final JSONObject user = user("loginId", p.get("loginid"));
            if (user != null && p.getOrDefault("password", "").equals(user.getString("password"))) {
                final String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, new String[] {p.get("client_id"), user.getString("loginId"), redirect});
                final String state = p.containsKey("state") ? "&state=" + enc(p.get("state")) : "";
                ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
                Http.send(ex, 302, "text/plain", "");
                return;
            }
            error = "<p>Wrong login id or password.</p>";
        }
        final StringBuilder hidden = new StringBuilder();
        for (final String key : new String[] {"client_id", "redirect_uri", "state"}) {
            if (p.containsKey(key)) {
                hidden.append("<input type='hidden' name='").append(key).append("' value='")
                    .append(Http.esc(p.get(key))).append("'>");
            }
        }
        Http.send(ex, 200, "text/html", "<html><body><h1>Sign in (OAuth2 stand-in)</h1>" + error
            + "<form method='post'>" + hidden + "Login id <input name='loginid'> Password <input type='password' name='password'>"
            + " <input type='submit' value='Sign in'></form></body></html>");
    }

    private synchronized void token(final HttpExchange ex) throws IOException {
        final Map<String, String> p = params(ex, true);
        final JSONObject client = client(p.get("client_id"));
        if (client == null || !client.getString("secret").equals(p.get("client_secret"))) {
            error(ex, 401, "invalid_client", "unknown client or wrong secret");
            return;
        }
        String loginId = null;
        if ("authorization_code".equals(p.get("grant_type"))) {
            final String[] code = codes.remove(p.getOrDefault("code", ""));
            if (code == null || !code[0].equals(p.get("client_id")) || !code[2].equals(p.get("redirect_uri"))) {
                error(ex, 400, "invalid_grant", "unknown or used code, or another client or redirect_uri");
                return;
            }
            loginId = code[1];
        } else if (!"client_credentials".equals(p.get("grant_type"))) {
            error(ex, 400, "unsupported_grant_type", "grant_type " + p.get("grant_type"));
            return;
        }
        final String token = UUID.randomUUID().toString().replace("-", "");
        final long lifetime = client.getLongValue("lifetime");
        tokens.put(token, new Object[] {p.get("client_id"), loginId, System.currentTimeMillis() + lifetime * 1000});
        final JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        answer.put("token_type", "bearer");
        answer.put("expires_in", lifetime);
        Http.send(ex, 200, "application/json", answer.toJSONString());
    }

    private synchronized void loginId(final HttpExchange ex) throws IOException {
        final Object[] token = token(ex, params(ex, true), null);
        if (token != null) {
            Http.send(ex, 200, "text/plain", token[1] == null ? "" : (String) token[1]);
        }
    }

    private synchronized void checkToken(final HttpExchange ex) throws IOException {
        final Map<String, String> p = params(ex, true);
        if (p.getOrDefault("access_token", "").isEmpty() && bearer(ex).isEmpty()) {
            error(ex, 401, "null_token_server", "no access_token");
            return;
        }
        final Object[] token = token(ex, p, null);
        if (token != null) {
            final JSONObject answer = new JSONObject();
            if (token[1] == null) {
                answer.put("clientid", token[0]);
            } else {
                answer.put("loginid", token[1]);
                final JSONObject user = user("loginId", (String) token[1]);
                answer.put("identity", user == null ? null : user.getString("displayName"));
            }
            Http.send(ex, 200, "application/json", answer.toJSONString());
        }
    }

    private synchronized void organization(final HttpExchange ex) throws IOException {
        final Map<String, String> p = params(ex, true);
        final Object[] token = token(ex, p, "organization");
        if (token == null) {
            return;
        }
        final String op = ex.getRequestURI().getPath().substring("/organization/".length());
        final JSONObject user = token[1] == null ? null : user("loginId", (String) token[1]);
        final JSONObject answer = new JSONObject();
        Object result = answer;
        switch (op) {
            case "getAllOu": result = data.getJSONArray("ous"); break;
            case "getAllUser": result = users(); break;
            case "getAllRoleType": result = data.getJSONArray("roleTypes"); break;
            case "getAllRole": result = data.getJSONArray("roles"); break;
            case "getAllUserRole": result = data.getJSONArray("userRoles"); break;
            case "getAllSecondOu": result = secondOus(); break;
            case "getAppSyncFlag": answer.put("syncFlag", notUpdated().isEmpty() ? "0" : "1"); break;
            case "getAllIncrement": result = increments; break;
            case "getAllIncrementNotUpdate": result = notUpdated(); break;
            case "updateIncrementSnapShot":
                final List<JSONObject> pending = notUpdated();
                for (final JSONObject increment : pending) {
                    increment.put("updated", true);
                }
                answer.put("count", pending.size());
                break;
            case "updateFrameUser": result = updateFrameUser(p); break;
            case "getApp":
                answer.put("clientId", token[0]);
                answer.put("name", client((String) token[0]).getString("name"));
                answer.put("apis", client((String) token[0]).getJSONArray("apis"));
                break;
            case "getUserRoles": result = roles(p.getOrDefault("userGuid", "")); break;
            default:
                if (user == null) {
                    error(ex, 400, "invalid_request", op + " needs a user's token");
                    return;
                }
                result = userOperation(op, user, p);
        }
        if (result == null) {
            error(ex, 404, "invalid_request", "unknown operation " + op);
            return;
        }
        Http.send(ex, 200, "application/json", JSON.toJSONString(result));
    }

    /** Operations on the token's user; null for an unknown operation. */
    private Object userOperation(final String op, final JSONObject user, final Map<String, String> p) {
        final JSONObject answer = new JSONObject();
        switch (op) {
            case "getUserImage": answer.put("image", user.getOrDefault("image", "")); break;
            case "getUserSignImage": answer.put("signImage", user.getOrDefault("signImage", "")); break;
            case "uploadUserImage": user.put("image", p.getOrDefault("image", "")); break;
            case "uploadUserSignImage": user.put("signImage", p.getOrDefault("signImage", "")); break;
            case "deleteUserImage": user.remove("image"); break;
            case "deleteUserSignImage": user.remove("signImage"); break;
            case "updateUserPassWord": user.put("password", p.getOrDefault("newPwd", "")); break;
            case "getModuleHasRight":
                final Set<Object> roles = new LinkedHashSet<>();
                for (final JSONObject role : roles(user.getString("userGuid"))) {
                    roles.add(role.getString("roleGuid"));
                }
                final JSONArray modules = new JSONArray();
                for (final JSONObject module : data.getJSONArray("modules").toJavaList(JSONObject.class)) {
                    if (module.getString("parentModuleCode").equals(p.getOrDefault("parentModuleCode", ""))
                        && (!p.containsKey("level") || module.getString("level").equals(p.get("level")))
                        && !Collections.disjoint(roles, module.getJSONArray("roles"))) {
                        modules.add(module);
                    }
                }
                return modules;
            default: return null;
        }
        answer.put("result", "success");
        return answer;
    }

    private Object updateFrameUser(final Map<String, String> p) {
        final JSONObject changes = JSON.parseObject(p.getOrDefault("userJsonStr", "{}"));
        JSONObject user = user("userGuid", changes.getString("userGuid"));
        final String operation = user == null ? "insert" : "update";
        if (user == null) {
            user = new JSONObject();
            data.getJSONArray("users").add(user);
        }
        user.putAll(changes);
        if (p.containsKey("userExtendJsonStr")) {
            user.put("extend", JSON.parseObject(p.get("userExtendJsonStr")));
        }
        final JSONObject increment = new JSONObject();
        increment.put("userGuid", user.getString("userGuid"));
        increment.put("operation", operation);
        increment.put("updated", false);
        increments.add(increment);
        final JSONObject answer = new JSONObject();
        answer.put("result", "success");
        return answer;
    }

    private synchronized void message(final HttpExchange ex) throws IOException {
        final Map<String, String> query = params(ex, false);
        final Object[] token = token(ex, query, "message");
        if (token == null) {
            return;
        }
        final String body = Http.body(ex.getRequestBody());
        final String op = ex.getRequestURI().getPath().substring("/rest/message/".length());
        final JSONObject answer = new JSONObject();
        answer.put("status", "1");
        if ("updateusers".equals(op)) {
            final JSONArray users = JSON.parseArray(body);
            for (int i = 0; i < users.size(); i++) {
                pushUsers.put(users.getJSONObject(i).getString("userID"), users.getJSONObject(i));
            }
            answer.put("count", users.size());
            Http.send(ex, 200, "application/json", answer.toJSONString());
            return;
        }
        final JSONObject p = JSON.parseObject(body);
        switch (op) {
            case "sendmessage":
                p.put("messageGuid", UUID.randomUUID().toString());
                p.put("status", "0");
                p.put("isNoNeedRemind", "0");
                messages.add(p);
                answer.put("messageGuid", p.getString("messageGuid"));
                break;
            case "updatemessage":
                p.put("userID", p.remove("targetUserID"));
                final Object remind = p.remove("isNoNeedRemind");
                final List<JSONObject> updated = messages(p);
                for (final JSONObject message : updated) {
                    message.put("status", p.getString("updateType"));
                    message.put("isNoNeedRemind", remind);
                }
                answer.put("count", updated.size());
                break;
            case "updateuser":
                pushUsers.put(p.getString("userID"), p);
                answer.put("count", 1);
                break;
            case "paginatorPortalMessage":
                final List<JSONObject> found = messages(p);
                final int first = Math.min(Integer.parseInt(p.getString("first")), found.size());
                answer.put("total", found.size());
                answer.put("list", found.subList(first, Math.min(first + Integer.parseInt(p.getString("pageSize")), found.size())));
                break;
            case "countPortalMessage": answer.put("count", messages(p).size()); break;
            case "getPortalMessageByGuid": answer.put("message", message(p.getString("messageGuid"))); break;
            case "updatePortalMessage":
                final JSONObject message = message(p.getString("messageGuid"));
                if (message != null) {
                    message.put("status", p.getString("updateType"));
                    message.put("isNoNeedRemind", p.getString("isNoNeedRemind"));
                }
                answer.put("count", message == null ? 0 : 1);
                break;
            case "listPortalMessagesTypesUsed":
                final Set<String> types = new LinkedHashSet<>();
                for (final JSONObject m : messages(p)) {
                    types.add(m.getString("typeID"));
                }
                answer.put("list", types);
                break;
            default:
                error(ex, 404, "invalid_request", "unknown operation " + op);
                return;
        }
        Http.send(ex, 200, "application/json", answer.toJSONString());
    }

    /** Messages to userID that match the other non-empty filters of the query. */
    private List<JSONObject> messages(final JSONObject q) {
        final List<JSONObject> found = new ArrayList<>();
        for (final JSONObject m : messages) {
            boolean match = m.getString("targetUserID").equals(q.getString("userID"))
                && (isEmpty(q.getString("keyword")) || (m.getString("title") + m.getString("subContent")).contains(q.getString("keyword")))
                && (isEmpty(q.getString("fromDate")) || m.getString("sendTime") == null || m.getString("sendTime").compareTo(q.getString("fromDate")) >= 0)
                && (isEmpty(q.getString("toDate")) || m.getString("sendTime") == null || m.getString("sendTime").compareTo(q.getString("toDate")) <= 0);
            for (final String key : MESSAGE_KEYS) {
                match &= isEmpty(q.getString(key)) || q.getString(key).equals(m.getString(key));
            }
            if (match) {
                found.add(m);
            }
        }
        return found;
    }

    private JSONObject message(final String guid) {
        for (final JSONObject m : messages) {
            if (m.getString("messageGuid").equals(guid)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The live token of the request (access_token parameter, else Authorization header), or null
     * once the error is sent: invalid_token, expired_token, or unsubscribed_api when api is given
     * and the token's client does not subscribe to it.
     */
    private Object[] token(final HttpExchange ex, final Map<String, String> p, final String api) throws IOException {
        final String value = p.getOrDefault("access_token", "").isEmpty() ? bearer(ex) : p.get("access_token");
        final Object[] token = tokens.get(value);
        if (token == null) {
            error(ex, 401, "invalid_token", "unknown access_token");
        } else if ((Long) token[2] <= System.currentTimeMillis()) {
            error(ex, 401, "expired_token", "access_token has expired");
        } else if (api != null && !client((String) token[0]).getJSONArray("apis").contains(api)) {
            error(ex, 401, "unsubscribed_api", "client " + token[0] + " does not subscribe to " + api);
        } else {
            return token;
        }
        return null;
    }

    private static String bearer(final HttpExchange ex) {
        final String header = ex.getRequestHeaders().getFirst("Authorization");
        return header == null ? "" : header.replaceFirst("^Bearer ", "").trim();
    }

    private JSONObject client(final String id) {
        return id == null ? null : data.getJSONObject("clients").getJSONObject(id);
    }

    private JSONObject user(final String key, final String value) {
        for (final JSONObject user : data.getJSONArray("users").toJavaList(JSONObject.class)) {
            if (user.getString(key) != null && user.getString(key).equals(value)) {
                return user;
            }
        }
        return null;
    }

    /** Users without their passwords. */
    private List<JSONObject> users() {
        final List<JSONObject> users = new ArrayList<>();
        for (final JSONObject user : data.getJSONArray("users").toJavaList(JSONObject.class)) {
            final JSONObject copy = new JSONObject(new HashMap<>(user));
            copy.remove("password");
            users.add(copy);
        }
        return users;
    }

    /** Units right below a top unit. */
    private List<JSONObject> secondOus() {
        final Set<String> tops = new LinkedHashSet<>();
        final List<JSONObject> ous = data.getJSONArray("ous").toJavaList(JSONObject.class);
        for (final JSONObject ou : ous) {
            if (ou.getString("parentOuGuid").isEmpty()) {
                tops.add(ou.getString("ouGuid"));
            }
        }
        final List<JSONObject> second = new ArrayList<>();
        for (final JSONObject ou : ous) {
            if (tops.contains(ou.getString("parentOuGuid"))) {
                second.add(ou);
            }
        }
        return second;
    }

    private List<JSONObject> roles(final String userGuid) {
        final List<JSONObject> roles = new ArrayList<>();
        for (final JSONObject userRole : data.getJSONArray("userRoles").toJavaList(JSONObject.class)) {
            if (userRole.getString("userGuid").equals(userGuid)) {
                for (final JSONObject role : data.getJSONArray("roles").toJavaList(JSONObject.class)) {
                    if (role.getString("roleGuid").equals(userRole.getString("roleGuid"))) {
                        roles.add(role);
                    }
                }
            }
        }
        return roles;
    }

    private List<JSONObject> notUpdated() {
        final List<JSONObject> pending = new ArrayList<>();
        for (final JSONObject increment : increments) {
            if (!increment.getBooleanValue("updated")) {
                pending.add(increment);
            }
        }
        return pending;
    }

    private static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    private static void error(final HttpExchange ex, final int status, final String error, final String description)
        throws IOException {
        final JSONObject answer = new JSONObject();
        answer.put("error", error);
        answer.put("error_description", description);
        Http.send(ex, status, "application/json", answer.toJSONString());
    }

    /** Query parameters, plus the form body's when form is true. */
    private static Map<String, String> params(final HttpExchange ex, final boolean form) throws IOException {
        final Map<String, String> params = Http.params(ex.getRequestURI().getRawQuery());
        if (form) {
            params.putAll(Http.params(Http.body(ex.getRequestBody())));
        }
        return params;
    }

    private static String enc(final String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}

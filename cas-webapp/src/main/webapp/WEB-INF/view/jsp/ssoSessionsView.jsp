<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>SSO sessions</title></head>
<body>
<h1>Single sign-on sessions</h1>
<p>JSON: <a href="ssosessions/getSsoSessions?type=ALL">all</a>, <a href="ssosessions/getSsoSessions?type=PROXIED">proxied</a>,
<a href="ssosessions/getSsoSessions?type=DIRECT">direct</a></p>
<table border="1">
<tr><th>Principal</th><th>Authenticated</th><th>Uses</th><th>Proxied by</th><th>Ticket-granting ticket</th></tr>
<c:forEach items="${activeSsoSessions}" var="sso">
<tr>
<td><c:out value="${sso['authenticated_principal']}"/></td>
<td><c:out value="${sso['authentication_date_formatted']}"/></td>
<td><c:out value="${sso['number_of_uses']}"/></td>
<td><c:out value="${sso['proxied_by']}"/></td>
<td><c:out value="${sso['ticket_granting_ticket']}"/></td>
</tr>
</c:forEach>
</table>
</body>
</html>

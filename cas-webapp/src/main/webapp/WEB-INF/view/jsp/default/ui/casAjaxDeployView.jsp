<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %><%--
 ENT : reponse de /ajaxDeploy, les etablissements du porteur pour la liste de l'assistant de deploiement
--%><c:forEach var="etablissement" items="${etablissementDtoList}">
<option value="${fn:escapeXml(etablissement.uai)}">${fn:escapeXml(etablissement.nom)} (${fn:escapeXml(etablissement.uai)})</option></c:forEach>

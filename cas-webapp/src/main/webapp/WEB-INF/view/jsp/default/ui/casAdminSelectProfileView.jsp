<%@ page contentType="text/html; charset=UTF-8" %>
<%-- ENT : choix du profil d'un administrateur local (administrateur ou utilisateur) --%>
<jsp:directive.include file="includes/top.jsp" />
  <div class="box fl-panel" id="login">
	<form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="${commandName}" htmlEscape="true">
		<form:errors path="*" id="msg" cssClass="errors" element="div" />
		<h2><spring:message code="ent.profil.titre" /></h2>
		<p><spring:message code="ent.profil.question" /></p>
		<div class="row btn-row">
			<input type="hidden" name="execution" value="${flowExecutionKey}" />
			<input class="btn-submit" name="_eventId_yes" tabindex="1" type="submit" value="<spring:message code="ent.profil.administrateur" />" />
			<input class="btn-submit" name="_eventId_no" tabindex="2" type="submit" value="<spring:message code="ent.profil.utilisateur" />" />
		</div>
	</form:form>
  </div>
<jsp:directive.include file="includes/bottom.jsp" />

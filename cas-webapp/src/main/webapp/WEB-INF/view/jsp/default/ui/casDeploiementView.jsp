<%@ page contentType="text/html; charset=UTF-8" %>
<%-- ENT : assistant de deploiement, choix de l'etablissement de connexion du correspondant --%>
<jsp:directive.include file="includes/top.jsp" />
  <div class="box fl-panel" id="login">
	<form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="${commandName}" htmlEscape="true">
		<form:errors path="*" id="msg" cssClass="errors" element="div" />
		<h2><spring:message code="ent.deploiement.titre" /></h2>
		<div class="row fl-controls-left">
			<label for="critereRecherche" class="fl-label"><spring:message code="ent.deploiement.recherche" /></label>
			<input id="critereRecherche" type="text" size="25" tabindex="1" autocomplete="off" onkeyup="rechercherEtablissements(this.value)" />
		</div>
		<div class="row fl-controls-left">
			<label for="uai" class="fl-label"><spring:message code="ent.deploiement.etablissement" /></label>
			<select id="uai" name="uai" size="6" tabindex="2"></select>
		</div>
		<div class="row btn-row">
			<input type="hidden" name="lt" value="${loginTicket}" />
			<input type="hidden" name="execution" value="${flowExecutionKey}" />
			<input type="hidden" name="_eventId" value="submit" />
			<input class="btn-submit" name="submit" tabindex="3" type="submit" value="<spring:message code="ent.deploiement.valider" />" />
		</div>
	</form:form>
  </div>
<script type="text/javascript">
function rechercherEtablissements(texte) {
	var xhr = new XMLHttpRequest();
	xhr.open("GET", "<c:url value="/ajaxDeploy" />?critereRecherche=" + encodeURIComponent(texte), true);
	xhr.onreadystatechange = function () {
		if (xhr.readyState == 4 && xhr.status == 200) {
			document.getElementById("uai").innerHTML = xhr.responseText;
		}
	};
	xhr.send(null);
}
rechercherEtablissements("");
</script>
<jsp:directive.include file="includes/bottom.jsp" />

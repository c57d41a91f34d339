<%-- ENT login flow, end-state viewCompteEnDoublon: an account with a duplicate to process --%>
<jsp:directive.include file="../includes/top.jsp" />
		<div id="msg" class="errors"><h2><spring:message code="ent.compteEnDoublon.titre" /></h2><p><spring:message code="ent.compteEnDoublon.texte" /></p></div>
<jsp:directive.include file="../includes/bottom.jsp" />

<%-- ENT login flow, end-state viewSansEnfants: a parent with no child in the directory --%>
<jsp:directive.include file="../includes/top.jsp" />
		<div id="msg" class="errors"><h2><spring:message code="ent.sansEnfants.titre" /></h2><p><spring:message code="ent.sansEnfants.texte" /></p></div>
<jsp:directive.include file="../includes/bottom.jsp" />

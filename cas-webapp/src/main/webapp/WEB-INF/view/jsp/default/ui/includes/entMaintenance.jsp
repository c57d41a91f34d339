<%-- ENT : bandeau de maintenance de la page de connexion (IsEtablissementDesactivatedAction.getDesactivationType) --%>
<c:if test="${not empty desactivationType and desactivationType ne 'aucun'}">
<div id="maintenance" class="info"><p><spring:message code="ent.maintenance.bandeau" /> ${desactivationType}.</p></div>
</c:if>

<%-- ENT login flow, view-state viewInscriptionAjoutEleveForm: a signed-in parent adds a child (InscriptionForm) --%>
<jsp:directive.include file="../includes/top.jsp" />
  <div class="box fl-panel" id="inscriptionAjoutEleve">
    <form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="inscriptionForm" htmlEscape="true">
      <form:errors path="*" id="msg" cssClass="errors" element="div" />
      <h2><spring:message code="ent.ajoutEleve.titre" /></h2>
      <ul id="enfants"><c:forEach items="${inscriptionForm.codesActivationList}" var="code"><li><c:out value="${code.prenomEnfant} ${code.nomEnfant} ${code.codeActivation}" /></li></c:forEach></ul>
      <div class="row"><label for="eleveIdAdd"><spring:message code="ent.label.codeActivation" /></label><form:input id="eleveIdAdd" path="eleveIdAdd" size="12" />
        <input class="btn-submit" name="_eventId_add" type="submit" value="<spring:message code="ent.bouton.ajouter" />" /></div>
      <div class="row"><label for="eleveIdDelete"><spring:message code="ent.label.codeSupprime" /></label><form:input id="eleveIdDelete" path="eleveIdDelete" size="12" />
        <input class="btn-submit" name="_eventId_delete" type="submit" value="<spring:message code="ent.bouton.supprimer" />" /></div>
      <div class="row check"><form:checkbox id="confirmConditions" path="confirmConditions" /><label for="confirmConditions"><spring:message code="ent.label.charte" /></label></div>
      <div class="row btn-row">
        <input type="hidden" name="execution" value="${flowExecutionKey}" />
        <input class="btn-submit" name="_eventId_submit" type="submit" value="<spring:message code="ent.bouton.valider" />" />
      </div>
    </form:form>
  </div>
<jsp:directive.include file="../includes/bottom.jsp" />

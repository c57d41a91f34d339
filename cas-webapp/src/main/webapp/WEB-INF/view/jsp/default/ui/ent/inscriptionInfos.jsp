<%-- ENT login flow, view-state viewInscriptionInfosForm: parent registration by activation codes (InscriptionForm) --%>
<jsp:directive.include file="../includes/top.jsp" />
  <div class="box fl-panel" id="inscriptionInfos">
    <form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="inscriptionForm" htmlEscape="true">
      <form:errors path="*" id="msg" cssClass="errors" element="div" />
      <h2><spring:message code="ent.inscription.titre" /></h2>
      <c:if test="${not empty inscriptionForm.loginParent}"><p id="parent"><c:out value="${inscriptionForm.prenomParent} ${inscriptionForm.nomParent} (${inscriptionForm.loginParent})" /></p></c:if>
      <ul id="enfants"><c:forEach items="${inscriptionForm.codesActivationList}" var="code"><li><c:out value="${code.prenomEnfant} ${code.nomEnfant} ${code.codeActivation}" /></li></c:forEach></ul>
      <div class="row"><label for="eleveIdAdd"><spring:message code="ent.label.codeActivation" /></label><form:input id="eleveIdAdd" path="eleveIdAdd" size="12" /></div>
      <div class="row"><label for="dateNaissanceEleve"><spring:message code="ent.label.dateNaissance" /></label><form:input id="dateNaissanceEleve" path="dateNaissanceEleve" size="12" />
        <input class="btn-submit" name="_eventId_add" type="submit" value="<spring:message code="ent.bouton.ajouter" />" /></div>
      <div class="row"><label for="eleveIdDelete"><spring:message code="ent.label.codeSupprime" /></label><form:input id="eleveIdDelete" path="eleveIdDelete" size="12" />
        <input class="btn-submit" name="_eventId_delete" type="submit" value="<spring:message code="ent.bouton.supprimer" />" /></div>
      <div class="row"><label for="courriel"><spring:message code="ent.label.courriel" /></label><form:input id="courriel" path="courriel" size="30" /></div>
      <div class="row"><label for="confirmCourriel"><spring:message code="ent.label.confirmCourriel" /></label><form:input id="confirmCourriel" path="confirmCourriel" size="30" /></div>
      <div class="row"><label for="password"><spring:message code="ent.label.password" /></label><form:password id="password" path="password" size="30" /></div>
      <div class="row"><label for="confirmPassword"><spring:message code="ent.label.confirmPassword" /></label><form:password id="confirmPassword" path="confirmPassword" size="30" /></div>
      <div class="row"><label for="question"><spring:message code="ent.label.question" /></label>
        <form:select id="question" path="question"><form:options items="${inscriptionForm.listQuestions}" itemValue="id" itemLabel="question" /></form:select></div>
      <div class="row"><label for="reponse"><spring:message code="ent.label.reponse" /></label><form:input id="reponse" path="reponse" size="30" /></div>
      <div class="row check"><form:checkbox id="confirmConditions" path="confirmConditions" /><label for="confirmConditions"><spring:message code="ent.label.charte" /></label></div>
      <div class="row btn-row">
        <input type="hidden" name="execution" value="${flowExecutionKey}" />
        <input class="btn-submit" name="_eventId_submit" type="submit" value="<spring:message code="ent.bouton.valider" />" />
        <input class="btn-reset" name="_eventId_cancel" type="submit" value="<spring:message code="ent.bouton.annuler" />" />
      </div>
    </form:form>
  </div>
<jsp:directive.include file="../includes/bottom.jsp" />

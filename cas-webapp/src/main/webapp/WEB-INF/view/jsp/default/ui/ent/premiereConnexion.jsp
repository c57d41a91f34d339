<%-- ENT login flow, view-state viewPremiereConnexionForm: first login (PremiereConnexionForm) --%>
<jsp:directive.include file="../includes/top.jsp" />
  <div class="box fl-panel" id="premiereConnexion">
    <form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="premiereConnexionForm" htmlEscape="true">
      <form:errors path="*" id="msg" cssClass="errors" element="div" />
      <h2><spring:message code="ent.premiereConnexion.titre" /></h2>
      <div class="row"><label for="courriel"><spring:message code="ent.label.courriel" /></label><form:input id="courriel" path="courriel" size="30" /></div>
      <div class="row"><label for="confirmCourriel"><spring:message code="ent.label.confirmCourriel" /></label><form:input id="confirmCourriel" path="confirmCourriel" size="30" /></div>
      <div class="row"><label for="password"><spring:message code="ent.label.password" /></label><form:password id="password" path="password" size="30" /></div>
      <div class="row"><label for="confirmPassword"><spring:message code="ent.label.confirmPassword" /></label><form:password id="confirmPassword" path="confirmPassword" size="30" /></div>
      <div class="row"><label for="question"><spring:message code="ent.label.question" /></label>
        <form:select id="question" path="question"><form:options items="${premiereConnexionForm.listQuestions}" itemValue="id" itemLabel="question" /></form:select></div>
      <div class="row"><label for="reponse"><spring:message code="ent.label.reponse" /></label><form:input id="reponse" path="reponse" size="30" /></div>
      <div class="row check"><form:checkbox id="charte" path="charte" /><label for="charte"><spring:message code="ent.label.charte" /></label></div>
      <div class="row btn-row">
        <input type="hidden" name="execution" value="${flowExecutionKey}" />
        <input class="btn-submit" name="_eventId_submit" type="submit" value="<spring:message code="ent.bouton.valider" />" />
      </div>
    </form:form>
  </div>
<jsp:directive.include file="../includes/bottom.jsp" />

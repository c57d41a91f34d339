<%-- ENT login flow, view-state viewMdpOubliReponseForm: lost password, answer to the secret question (MdpOubliForm) --%>
<jsp:directive.include file="../includes/top.jsp" />
  <div class="box fl-panel" id="mdpOubliReponse">
    <form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="mdpOubliForm" htmlEscape="true">
      <form:errors path="*" id="msg" cssClass="errors" element="div" />
      <h2><spring:message code="ent.mdpOubli.titre" /></h2>
      <p id="question"><c:out value="${mdpOubliForm.question}" /></p>
      <div class="row"><label for="reponse"><spring:message code="ent.label.reponse" /></label><form:input id="reponse" path="reponse" size="30" /></div>
      <div class="row btn-row">
        <input type="hidden" name="execution" value="${flowExecutionKey}" />
        <input class="btn-submit" name="_eventId_submit" type="submit" value="<spring:message code="ent.bouton.valider" />" />
        <input class="btn-reset" name="_eventId_cancel" type="submit" value="<spring:message code="ent.bouton.annuler" />" />
      </div>
    </form:form>
  </div>
<jsp:directive.include file="../includes/bottom.jsp" />

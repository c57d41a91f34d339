<%-- ENT login flow, view-state viewMdpOubliIdForm: lost password, login and e-mail (MdpOubliForm) --%>
<jsp:directive.include file="../includes/top.jsp" />
  <div class="box fl-panel" id="mdpOubliId">
    <form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="mdpOubliForm" htmlEscape="true">
      <form:errors path="*" id="msg" cssClass="errors" element="div" />
      <h2><spring:message code="ent.mdpOubli.titre" /></h2>
      <div class="row"><label for="login"><spring:message code="ent.label.login" /></label><form:input id="login" path="login" size="30" /></div>
      <div class="row"><label for="courriel"><spring:message code="ent.label.courriel" /></label><form:input id="courriel" path="courriel" size="30" /></div>
      <div class="row btn-row">
        <input type="hidden" name="execution" value="${flowExecutionKey}" />
        <input class="btn-submit" name="_eventId_submit" type="submit" value="<spring:message code="ent.bouton.valider" />" />
        <input class="btn-reset" name="_eventId_cancel" type="submit" value="<spring:message code="ent.bouton.annuler" />" />
      </div>
    </form:form>
  </div>
<jsp:directive.include file="../includes/bottom.jsp" />

<%-- ENT login flow, view-state viewCharteForm: accepting the charter (CharteForm) --%>
<jsp:directive.include file="../includes/top.jsp" />
  <div class="box fl-panel" id="charteForm">
    <form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="charteForm" htmlEscape="true">
      <form:errors path="*" id="msg" cssClass="errors" element="div" />
      <h2><spring:message code="ent.charte.titre" /></h2>
      <div class="row check"><form:checkbox id="charte" path="charte" /><label for="charte"><spring:message code="ent.label.charte" /></label></div>
      <div class="row btn-row">
        <input type="hidden" name="execution" value="${flowExecutionKey}" />
        <input class="btn-submit" name="_eventId_submit" type="submit" value="<spring:message code="ent.bouton.valider" />" />
      </div>
    </form:form>
  </div>
<jsp:directive.include file="../includes/bottom.jsp" />

<%-- ENT login flow, view-state viewMdpRenouvellementForm: new password after a reset (MdpRenouvellementForm) --%>
<jsp:directive.include file="../includes/top.jsp" />
  <div class="box fl-panel" id="mdpRenouvellement">
    <form:form method="post" id="fm1" cssClass="fm-v clearfix" commandName="mdpRenouvellementForm" htmlEscape="true">
      <form:errors path="*" id="msg" cssClass="errors" element="div" />
      <h2><spring:message code="ent.mdpRenouvellement.titre" /></h2>
      <div class="row"><label for="password"><spring:message code="ent.label.password" /></label><form:password id="password" path="password" size="30" /></div>
      <div class="row"><label for="confirmPassword"><spring:message code="ent.label.confirmPassword" /></label><form:password id="confirmPassword" path="confirmPassword" size="30" /></div>
      <div class="row btn-row">
        <input type="hidden" name="execution" value="${flowExecutionKey}" />
        <input class="btn-submit" name="_eventId_submit" type="submit" value="<spring:message code="ent.bouton.valider" />" />
      </div>
    </form:form>
  </div>
<jsp:directive.include file="../includes/bottom.jsp" />

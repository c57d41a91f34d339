<%@ page contentType="text/html; charset=UTF-8" %>
<%-- ENT : compte en cours de suppression --%>
<jsp:directive.include file="includes/top.jsp" />
  <div class="box fl-panel" id="login">
	<form method="post" id="fm1" class="fm-v clearfix" action="">
		<h2><spring:message code="ent.suppression.titre" /></h2>
		<p id="suppression"><spring:message code="ent.suppression.message" /></p>
		<div class="row btn-row">
			<input type="hidden" name="lt" value="${loginTicket}" />
			<input type="hidden" name="execution" value="${flowExecutionKey}" />
			<input type="hidden" name="_eventId" value="submit" />
			<input class="btn-submit" name="submit" tabindex="1" type="submit" value="<spring:message code="ent.suppression.continuer" />" />
		</div>
	</form>
  </div>
<jsp:directive.include file="includes/bottom.jsp" />

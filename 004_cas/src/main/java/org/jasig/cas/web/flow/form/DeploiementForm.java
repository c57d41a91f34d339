/*
 * Form model for choosing an establishment by its uai code in the deployment wizard; its
 * validation acts only on the "submit" user event.
 */
package org.jasig.cas.web.flow.form;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.web.flow.form.reference.AbstractEntForm;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.binding.validation.ValidationContext;

/**
 * Form de saisie de l'établissement dans l'assistant de déploiement
 */
public class DeploiementForm extends AbstractEntForm {

	private static final long serialVersionUID = -8561583171608617630L;

	/**
	 * code etablissement.
	 */
	private String uai;

	private String lt;

	//  ============================  Methode de validation du formulaire


	public void validateViewDeploiementForm(ValidationContext context) {
		// Any other event skips the check, so uai may still be empty after validation.
		if ("submit".equals(context.getUserEvent())) {
			// Both null and "" trigger the error. It has no source, so it is a global message
			// rather than one bound to the uai field.
			if (StringUtils.isEmpty(uai)) {
				MessageContext messages = context.getMessageContext();
				messages.addMessage(new MessageBuilder().error()
						.code("uai.required")
						.build());
			}
		}
	}

	//  ============================  Accesseurs

	public String getUai() {
		return uai;
	}

	public void setUai(String uai) {
		this.uai = uai;
	}

	public String getLt() {
		return lt;
	}

	public void setLt(String lt) {
		this.lt = lt;
	}
}

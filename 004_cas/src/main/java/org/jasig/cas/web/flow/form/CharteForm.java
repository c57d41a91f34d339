/*
 * Holds the charter-acceptance checkbox for a Spring Web Flow view and rejects the form while the
 * box is unticked.
 */
package org.jasig.cas.web.flow.form;

import org.jasig.cas.web.flow.form.reference.AbstractEntForm;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.binding.validation.ValidationContext;

/**
 * Form destiné à valider la charte
 */
public class CharteForm extends AbstractEntForm {

	private static final long serialVersionUID = 141655217544528852L;

	private boolean charte;

	//  ============================  Methode de validation du formulaire


	public void validateViewCharteForm(ValidationContext context) {

		MessageContext messages = context.getMessageContext();

		// Spring Web Flow calls this for the view state viewCharteForm. An unticked box adds
		// "charte.error.required" on the charte field.
		if (!charte) {
			messages.addMessage(new MessageBuilder().error()
					.source("charte")
					.code("charte.error.required")
					.build());
		}
	}

	//  ============================  Accesseurs

	public boolean isCharte() {
		return charte;
	}

	public void setCharte(boolean charte) {
		this.charte = charte;
	}
}

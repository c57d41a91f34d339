package org.jasig.cas.web.flow.form;

import org.jasig.cas.web.flow.form.reference.AbstractEntForm;
import org.springframework.binding.validation.ValidationContext;

/**
 * Form de renouvellement du mot de passe (après réinitialisation).
 */
public class MdpRenouvellementForm extends AbstractEntForm {

	private static final long serialVersionUID = -2435170861745384520L;

	private String password;
	private String confirmPassword;

	//  ============================  Methode de validation du formulaire

	/**
	 * Validation des données de la page du formulaire de renouvellement du mot de passe
	 */
	public void validateViewMdpRenouvellementForm(ValidationContext context) {
		validateMdpEtConfirmation(context.getMessageContext(), password, confirmPassword);
	}

	//  ============================  Accesseurs

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
}

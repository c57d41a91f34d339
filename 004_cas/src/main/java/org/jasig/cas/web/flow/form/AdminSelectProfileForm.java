package org.jasig.cas.web.flow.form;

import org.jasig.cas.web.flow.form.reference.AbstractEntForm;

/**
 * Form de choix du profil (administrateur ou utilisateur) d'un administrateur local.
 */
public class AdminSelectProfileForm extends AbstractEntForm {

	private static final long serialVersionUID = 3120514318211740735L;

	/** login recherché : UT + identifiant ou SHIBBOLETH_ + alias */
	private String login;

	//  ============================  Accesseurs

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}
}

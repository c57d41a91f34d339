/*
 * Form model for the first-connection page, where the user sets a password, email, secret question
 * and answer, and accepts the charter. Unlike InscriptionForm, its single validation method runs
 * every check whenever Spring Web Flow validates the view, whatever the user event.
 */
package org.jasig.cas.web.flow.form;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.web.flow.form.reference.AbstractEntForm;
import org.valnorex.socle.core.utils.constantes.QuestionsSecretesEnum;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.binding.validation.ValidationContext;

/**
 * Form de saisie des données de personnalisation lors de la première
 * connexion à l'ENT.
 */
public class PremiereConnexionForm extends AbstractEntForm {

	private static final long serialVersionUID = -8806346406263277307L;

	/**
	 * These fields start as null rather than "", so the answer is guarded with isNotEmpty before
	 * its length is read.
	 */
	private String password;
	private String confirmPassword;
	private String courriel;
	private String confirmCourriel;
	private String question;

	private String reponse;

	private boolean charte;

	/**
	 * Filled with every QuestionsSecretesEnum value, in declaration order, for the question
	 * choice.
	 */
	private QuestionsSecretesEnum[] listQuestions = QuestionsSecretesEnum.values();

	//  ============================  Methode de validation du formulaire


	/**
	 * Validation des données de la page du formulaire de première connexion
	 */
	public void validateViewPremiereConnexionForm(ValidationContext context) {

		MessageContext messages = context.getMessageContext();

		// Verification du mdp
		validateMdpEtConfirmation(messages, password, confirmPassword);
		//Vérification Courriels
		validateCourrielEtConfirmation(messages,courriel,confirmCourriel);


		// A null or empty answer is allowed. A 100-character answer passes, while a 101-character
		// one adds "reponse.error.length".
		if(StringUtils.isNotEmpty(reponse) && reponse.length()>100){
			messages.addMessage(new MessageBuilder().error()
					.source("reponse")
					.code("reponse.error.length")
					.build());
		}

		// The charter must be ticked whatever other errors exist; its error is bound to the charte
		// field.
		if (!charte) {
			messages.addMessage(new MessageBuilder().error()
					.source("charte")
					.code("charte.error.required")
					.build());
		}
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

	public void setConfirmPassword(String cpassword) {
		this.confirmPassword = cpassword;
	}

	public String getCourriel() {
		return courriel;
	}

	public void setCourriel(String courriel) {
		this.courriel = courriel;
	}

	public String getConfirmCourriel() {
		return confirmCourriel;
	}

	public void setConfirmCourriel(String cCourriel) {
		this.confirmCourriel = cCourriel;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getReponse() {
		return reponse;
	}

	public void setReponse(String reponse) {
		this.reponse = reponse;
	}

	public boolean isCharte() {
		return charte;
	}

	public void setCharte(boolean charte) {
		this.charte = charte;
	}

	public QuestionsSecretesEnum[] getListQuestions() {
		return listQuestions;
	}

	public void setListQuestions(QuestionsSecretesEnum[] listQuestions) {
		this.listQuestions = listQuestions;
	}


}

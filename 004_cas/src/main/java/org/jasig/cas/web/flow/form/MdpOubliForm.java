/*
 * Form model for the forgotten-password steps. One validation checks the format of an entered
 * email; the other compares the secret answer with the one stored in a PersonneDto. setPersonneDto
 * must be called before the answer step is validated, because the comparison reads personneDto.
 */
package org.jasig.cas.web.flow.form;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.web.flow.form.reference.AbstractEntForm;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.binding.validation.ValidationContext;

/**
 * formulare contenant les informations liées à la perte du mot de passe
 */
public class MdpOubliForm extends AbstractEntForm {

	private static final long serialVersionUID = -6901958139326458118L;

	private String login = "";
	private String courriel = "";
	private String question = "";
	private String reponse = "";
	private PersonneDto personneDto;

	//  ============================  Methode de validation du formulaire

	public void validateViewMdpOubliIdForm(ValidationContext context) {

		MessageContext messages = context.getMessageContext();

		if (StringUtils.isNotEmpty(courriel) && !Pattern.matches("[\\w.-]+@[\\w.-]+\\.[\\w]{2,}", courriel)) {
			messages.addMessage(new MessageBuilder().error()
					.source("courriel")
					.code("courriel.error.format")
					.build());
		}
	}

	//  ============================  Methode de validation du formulaire

	public void validateViewMdpOubliReponseForm(ValidationContext context) {

		MessageContext messages = context.getMessageContext();

		// The typed answer and its upper-case form are each hashed with CryptageUtils.md5 and
		// compared to getReponseSecrete(). A match on either passes, so an answer stored from
		// "PARIS" also accepts "paris". An empty answer adds no error here.
		if (StringUtils.isNotEmpty(reponse)) {
			// la reponse est acceptee telle quelle ou en majuscules
			if (
				   !CryptageUtils.md5(reponse).equals(personneDto.getReponseSecrete())
				&& !CryptageUtils.md5(reponse.toUpperCase()).equals(personneDto.getReponseSecrete())
			) {
				messages.addMessage(new MessageBuilder().error()
						.source("reponse")
						.code("lost.password.error.reponse")
						.build());
			}
		}
	}

	//  ============================  Accesseurs

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getCourriel() {
		return courriel;
	}

	public void setCourriel(String courriel) {
		this.courriel = courriel;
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


	public void setPersonneDto(PersonneDto personneDto) {
		this.personneDto = personneDto;
	}
}

/*
 * Form model behind the registration pages. It holds the parent's identity, the activation codes
 * entered with their child data, the password, email, secret question and answer, and charter
 * acceptance. Spring Web Flow picks one of two validation methods from the view-state id. Each
 * method branches on the user event: "submit" checks the page, "add" checks what is needed to add
 * a child, and "delete" checks the id of the child to remove. The activation-code list is handed
 * out live by its getter, so whatever adds or removes entries changes the list that submit-time
 * validation counts.
 */
package org.jasig.cas.web.flow.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.web.flow.form.reference.AbstractEntForm;
import org.valnorex.socle.core.utils.constantes.QuestionsSecretesEnum;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.binding.validation.ValidationContext;

/**
 * Form contenant les informations d'inscription
 */
public class InscriptionForm extends AbstractEntForm{

	private static final long serialVersionUID = 4255791269934593524L;

	//  ============================  Class interne


	/**
	 * Données associées à un code d'activation : parent, enfant et date de naissance de l'enfant
	 */
	public final class DonneesCodeActivation implements Serializable
	{
		private static final long serialVersionUID = -4293349499316912604L;
		private String codeActivation;
		private Long idParent;
		private Long idEnfant;
		private String prenomEnfant;
		private String nomEnfant;
		private Date dateNaissanceEnfant;

		public DonneesCodeActivation( String codeActivation,
				Long idParentLng, Long idEnfant, String prenomEnfant,
				String nomEnfant, Date dateNaissanceEnfant)
		{
			this.codeActivation = codeActivation;
			this.idParent = idParentLng;
			this.idEnfant = idEnfant;
			this.prenomEnfant = prenomEnfant;
			this.nomEnfant = nomEnfant;
			this.dateNaissanceEnfant = dateNaissanceEnfant;
		}

		/**
		 * Callable only from within InscriptionForm; it leaves every field null.
		 */
		private DonneesCodeActivation() {
			super();
		}

		public Date getDateNaissanceEnfant()
		{
			return dateNaissanceEnfant;
		}

		public void setDateNaissanceEnfant(Date dateNaissanceEnfant)
		{
			this.dateNaissanceEnfant = dateNaissanceEnfant;
		}

		public String getCodeActivation()
		{
			return codeActivation;
		}

		public void setCodeActivation(String codeActivation)
		{
			this.codeActivation = codeActivation;
		}

		public Long getIdParent()
		{
			return idParent;
		}

		public void setIdParent(Long idParentLng)
		{
			this.idParent = idParentLng;
		}

		public Long getIdEnfant()
		{
			return idEnfant;
		}

		public void setIdEnfant(Long idEnfant)
		{
			this.idEnfant = idEnfant;
		}

		public String getPrenomEnfant() {
			return prenomEnfant;
		}

		public void setPrenomEnfant(String prenomEnfant) {
			this.prenomEnfant = prenomEnfant;
		}

		public String getNomEnfant() {
			return nomEnfant;
		}

		public void setNomEnfant(String nomEnfant) {
			this.nomEnfant = nomEnfant;
		}



	}

	//  ============================  Méthodes d'initialisation de Beans

	public InscriptionForm() {
		/** on recupere la liste des questions secrètes */
		listQuestions = QuestionsSecretesEnum.values();
	}

	/**
	 * Text fields start as "" rather than null, so the length and isEmpty checks work on a fresh
	 * form before any binding.
	 */
	private String nomParent = "";
	private String prenomParent = "";
	private String loginParent = "";
	private String dateNaissanceEleve = "";

	private String courriel = "";
	private String confirmCourriel = "";

	/**
	 * Identifiant du parent
	 */
	private Long parentId;


	/**
	 * Identifiant de l'élève à ajouter.
	 */
	private String eleveIdAdd = "";

	/**
	 * Identifiant de l'élève à supprimer de la liste.
	 */
	private String eleveIdDelete = "";


	/**
	 * Contient les codes d'activation saisis et les données des enfants correspondants
	 */
	private List<DonneesCodeActivation> codesActivationList = new ArrayList<DonneesCodeActivation>();

	private String password = "";
	private String confirmPassword = "";
	private String question = "";
	private String reponse = "";
	/**
	 * The constructor fills this with every QuestionsSecretesEnum value, in declaration order, for
	 * the question choice.
	 */
	private QuestionsSecretesEnum[] listQuestions;

	private boolean confirmConditions = false;


	//  ============================  Methode de validation des données


	/**
	 * Validation des données de la 1ère page du formulaire d'inscription
	 */
	public void validateViewInscriptionInfosForm(ValidationContext context) {

		MessageContext messages = context.getMessageContext();
		String event = context.getUserEvent();

		// No check returns early, so every failing check adds its error and the user sees all of
		// them at once.
		if ("submit".equals(event)) {  // validation au moment de pousser les données sur le web-flow

			// =======  Ajout des élèves =======

			if (codesActivationList.size() == 0) {
				messages.addMessage(new MessageBuilder().error()
						.source("eleveIdAdd")
						.code("eleveIdAdd.error.list.empty")
						.build());
			}

			// =======  Mot de passe, courriel et réponse secrète =======

			// Verification Confirm password
			validateMdpEtConfirmation(messages, password, confirmPassword);

			//Vérification Courriels
			validateCourrielEtConfirmation(messages,courriel,confirmCourriel);

			// A 100-character answer passes and a 101-character one fails. The "" default keeps
			// length() usable when reponse was never bound.
			if(reponse.length()> 100){
				messages.addMessage(new MessageBuilder().error()
						.source("reponse")
						.code("password.error.length")
						.build());
			}

			// =======  Acceptation de la charte =======

			if (!confirmConditions) {
				messages.addMessage(new MessageBuilder().error()
						.source("confirmConditions")
						.code("charte.error.required")
						.build());
			}

		}

		//  -----------  Cas spécifique de l'ajout d'un élève
		else if ("add".equals(event)) {
			// On "add", only the child id and birth date are required, each with its own error.
			// Password, email and charter are not checked, so a partly filled page can still add a
			// child.
			if (StringUtils.isEmpty(eleveIdAdd)) {
				messages.addMessage(new MessageBuilder().error()
						.source("eleveIdAdd")
						.code("eleveIdAdd.error.empty")
						.build());
			}

			if(StringUtils.isEmpty(dateNaissanceEleve)){
				messages.addMessage(new MessageBuilder().error()
						.source("dateNaissanceEleve")
						.code("eleveIdAdd.error.datenaissance.empty")
						.build());
			}
		}

		//  -----------  Cas spécifique de la suppression d'un élève de la liste
		else if ("delete".equals(event)) {
			// This message has no source and shows as a global error. Events other than submit,
			// add and delete pass with no checks.
			if (StringUtils.isEmpty(eleveIdDelete)) {
				messages.addMessage(new MessageBuilder().error()
						.code("eleveIdDelete.error.empty")
						.build());
			}
		}
	}


	//  ============================  Methode de validation des données

	/**
	 * Validation des données du formulaire d'ajout d'élève
	 */
	public void validateViewInscriptionAjoutEleveForm(ValidationContext context) {

		MessageContext messages = context.getMessageContext();
		String event = context.getUserEvent();

		// Same event split as validateViewInscriptionInfosForm. Here submit requires only at least
		// one activation code and the accepted charter.
		if ("submit".equals(event)) {  // validation au moment de pousser les données sur le web-flow

			// =======  Ajout des élèves =======

			if (codesActivationList.size() == 0) {
				messages.addMessage(new MessageBuilder().error()
						.source("eleveIdAdd")
						.code("eleveIdAdd.error.list.empty")
						.build());
			}

			// =======  Acceptation de la charte =======

			if (!confirmConditions) {
				messages.addMessage(new MessageBuilder().error()
						.source("eleveIdAdd")
						.code("charte.error.required")
						.build());
			}
		}

		//  -----------  Cas spécifique de l'ajout d'un élève
		else if ("add".equals(event)) {
			// Unlike the first page, "add" needs only the child id here; dateNaissanceEleve is not
			// checked.
			if (StringUtils.isEmpty(eleveIdAdd)) {
				messages.addMessage(new MessageBuilder().error()
						.source("eleveIdAdd")
						.code("eleveIdAdd.error.empty")
						.build());
			}
		}

		//  -----------  Cas spécifique de la suppression d'un élève de la liste
		else if ("delete".equals(event)) {
			if (StringUtils.isEmpty(eleveIdDelete)) {
				messages.addMessage(new MessageBuilder().error()
						.code("eleveIdDelete.error.empty")
						.build());
			}
		}
	}

	//  ============================  Accesseurs

	public String getCourriel() {
		return courriel;
	}

	public void setCourriel(String courriel) {
		this.courriel = courriel;
	}

	public String getConfirmCourriel() {
		return confirmCourriel;
	}

	public void setConfirmCourriel(String confirmCourriel) {
		this.confirmCourriel = confirmCourriel;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}


	public String getEleveIdAdd() {
		return eleveIdAdd;
	}

	public void setEleveIdAdd(String eleveIdAdd) {
		this.eleveIdAdd = eleveIdAdd;
	}

	public String getEleveIdDelete() {
		return eleveIdDelete;
	}

	public void setEleveIdDelete(String eleveIdDelete) {
		this.eleveIdDelete = eleveIdDelete;
	}


	/**
	 * Returns the field itself, not a copy.
	 */
	public List<DonneesCodeActivation> getCodesActivationList() {
		return codesActivationList;
	}

	/**
	 * A null list would make the size() checks in both validation methods throw.
	 */
	public void setCodesActivationList(
			List<DonneesCodeActivation> codesActivationList) {
		this.codesActivationList = codesActivationList;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pwd) {
		this.password = pwd;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPwd) {
		this.confirmPassword = confirmPwd;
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

	public void setReponse(String repQuestionSecrete) {
		this.reponse = repQuestionSecrete;
	}

	public boolean isConfirmConditions() {
		return confirmConditions;
	}

	public void setConfirmConditions(boolean confirmConditions) {
		this.confirmConditions = confirmConditions;
	}



	public String getNomParent() {
		return nomParent;
	}

	public void setNomParent(String nomParent) {
		this.nomParent = nomParent;
	}

	public String getPrenomParent() {
		return prenomParent;
	}

	public void setPrenomParent(String prenomParent) {
		this.prenomParent = prenomParent;
	}

	public String getLoginParent() {
		return loginParent;
	}

	public void setLoginParent(String loginParent) {
		this.loginParent = loginParent;
	}

	public String getDateNaissanceEleve()
	{
		return dateNaissanceEleve;
	}

	public void setDateNaissanceEleve(String dateNaissanceEleve)
	{
		this.dateNaissanceEleve = dateNaissanceEleve;
	}

	public QuestionsSecretesEnum[] getListQuestions() {
		return listQuestions;
	}

	public void setListQuestions(QuestionsSecretesEnum[] listQuestions) {
		this.listQuestions = listQuestions;
	}

}

package org.jasig.cas.client.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Parses the response once; the getters read children of authenticationSuccess under the root.
 */
public class XmlParser  {

	private Document document;

	private String BALISE_AUTHENTICATION = "authenticationSuccess";
	private String BALISE_CONNECTION = "lastConnection";
	private String BALISE_GROUPES = "groupes";
	private String BALISE_CODERNE = "codeRne";
	private String BALISE_GROUPE = "groupe";

	public XmlParser(String reponse)
			throws JDOMException, IOException {

		SAXBuilder sxb = new SAXBuilder();
		// Pas de resolution des entites externes
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Also skip fetching an external DTD, which the entity flags alone do not stop.
		sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		document = sxb.build(new StringReader(reponse));

	}

	public List<Long> getGroupeList() {

		// Resultat
		List<Long> groupeList = new ArrayList<Long>();

		// Acces a la balise racine
		Element root = document.getRootElement();
		// Every lookup uses the root's namespace; children in another namespace are not found.
		Namespace namespace = root.getNamespace();

		// Acces a la balise authenticationSuccess
		Element authenticationSuccessElement = root.getChild(
				BALISE_AUTHENTICATION, namespace);

		// Acces a la balise groupes
		Element groupesElement = authenticationSuccessElement.getChild(
				BALISE_GROUPES, namespace);

		// Acces aux balises groupe
		List<Element> groupeElementList = groupesElement.getChildren(
				BALISE_GROUPE, namespace);

		// Remplissage liste de groupes
		for (Element groupeElement : groupeElementList) {
			// A non-numeric group is printed and skipped, so 12, x, 7 gives [12, 7].
			try {
				groupeList.add(new Long(groupeElement.getText()));
			} catch (Exception e) {
				System.out.println("Erreur Groupe : " + groupeElement.getText());
			}
		}

		return groupeList;

	}

	/**
	 * authenticationSuccess and codeRne must exist, or this throws NullPointerException.
	 */
	public String getCodeRne() {

		// Acces a la balise racine
		Element root = document.getRootElement();
		Namespace namespace = root.getNamespace();

		// Acces a la balise authenticationSuccess
		Element authenticationSuccessElement = root.getChild(
				BALISE_AUTHENTICATION, namespace);

		// Acces a la balise codeRne
		Element codeRneElement = authenticationSuccessElement.getChild(
				BALISE_CODERNE, namespace);

		// Text is returned as is, not trimmed.
		return codeRneElement.getText();

	}

}

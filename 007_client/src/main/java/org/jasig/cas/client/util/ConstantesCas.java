/*
 * Declares three public static string constants that other code can reference by name.
 */
package org.jasig.cas.client.util;

public class ConstantesCas {

	public static final String ENT_USER_ID = "ENT_USERID";
	public static final String ENT_TYPE_COMPTE = "ENT_USERTYPE";
	public static final String ENT_TICKET = "ENT_TICKET";

}

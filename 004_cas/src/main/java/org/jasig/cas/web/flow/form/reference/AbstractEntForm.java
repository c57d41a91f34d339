/*
 * Validates paired form inputs (an email with its confirmation, a password with its confirmation)
 * and records each failure as an error message in the Spring Web Flow MessageContext, keyed by
 * field source and message code, instead of throwing. Subclasses call these helpers from their own
 * validation.
 */
package org.jasig.cas.web.flow.form.reference;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;

/**
 * Classe abstraite de gestion des forms
 */
public abstract class AbstractEntForm implements Serializable {

  // //////////////////// FIELDS ////////////////////
  protected final Log logger = LogFactory.getLog(getClass());

  // //////////////////// METHODS ////////////////////
  /**
   * Validation on référence les messages par leur clef
   * qui sont dans messages.properties
   * @param messages
   * @param courriel
   * @param confirmCourriel
   */
  protected void validateCourrielEtConfirmation(MessageContext messages,
      String courriel, String confirmCourriel) {
    // An empty or null email skips every check, including the format check on the confirmation.
    if (StringUtils.isNotEmpty(courriel)) {
      if (!Pattern.matches("[\\w.-]+@[\\w.-]+\\.[\\w]{2,}", courriel)) {
        messages.addMessage(new MessageBuilder().error().source("courriel")
            .code("courriel.error.format").build());
      } else if (!courriel.equals(confirmCourriel)) {
        messages.addMessage(new MessageBuilder().error()
            .source("confirmCourriel").code("confirmCourriel.error.nomatch")
            .build());
      }
      // This check is independent of the branch above, so a malformed confirmation can add both a
      // nomatch and a format error.
      if (StringUtils.isNotEmpty(confirmCourriel)) {
        if (!Pattern.matches("[\\w.-]+@[\\w.-]+\\.[\\w]{2,}", confirmCourriel)) {
          messages.addMessage(new MessageBuilder().error()
              .source("confirmCourriel").code("confirmCourriel.error.format")
              .build());
        }
      }
    }
  }

  /**
   * Validation avec référence aux messages par leur clef
   * qui sont dans messages.properties
   * @param messages
   * @param password
   * @param confirmPassword
   */
  protected void validateMdpEtConfirmation(MessageContext messages,
      String password, String confirmPassword) {
    if (StringUtils.isNotEmpty(password)
        && StringUtils.isNotEmpty(confirmPassword)) {
      // Length is tested before equality: "abc12" gets only the length error, while "abc123"
      // against "abc124" gets the nomatch error on confirmPassword.
      if (password.length() < 6) {
        messages.addMessage(new MessageBuilder().error().source("password")
            .code("password.error.length").build());
      } else if (!password.equals(confirmPassword)) {
        messages.addMessage(new MessageBuilder().error()
            .source("confirmPassword").code("password.error.nomatch").build());
      }
    }
  }

}

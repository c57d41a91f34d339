package org.jasig.cas.web.flow.action.reference;

import org.springframework.webflow.action.FormAction;

/**
 * Extension de {@link FormAction} pour l'authentification ENT.
 */
public abstract class AbstractEntFormAction extends FormAction
{
}

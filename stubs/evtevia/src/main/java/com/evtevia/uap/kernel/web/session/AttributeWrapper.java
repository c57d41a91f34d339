/*
 * Stand-in for com.evtevia.uap.kernel.web.session.AttributeWrapper (the UAP kernel's, outside code
 * that no registry serves): the serializable holder in which the kernel keeps a session attribute.
 */
package com.evtevia.uap.kernel.web.session;

import java.io.Serializable;

public class AttributeWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object object;

	public AttributeWrapper(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}

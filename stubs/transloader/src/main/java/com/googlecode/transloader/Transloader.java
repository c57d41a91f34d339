/*
 * Stand-in for com.googlecode.transloader.Transloader (outside code that no registry serves):
 * wraps an object so that it can be tested and copied across class loaders.
 */
package com.googlecode.transloader;

public final class Transloader {

	public static final Transloader DEFAULT = new Transloader();

	private Transloader() {
	}

	public ObjectWrapper wrap(Object object) {
		return new ObjectWrapper(object);
	}
}

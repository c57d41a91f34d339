/*
 * Stand-in for com.googlecode.transloader.ObjectWrapper (outside code that no registry serves):
 * tests the wrapped object's type by class name, whatever its class loader, and copies it into
 * another class loader (here by serialisation).
 */
package com.googlecode.transloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public final class ObjectWrapper {

	private final Object object;

	ObjectWrapper(Object object) {
		this.object = object;
	}

	/** True when the object's class, a superclass or an interface of it has the given name. */
	public boolean isInstanceOf(String className) {
		return object != null && isA(object.getClass(), className);
	}

	private static boolean isA(Class<?> type, String className) {
		if (type == null) {
			return false;
		}
		if (type.getName().equals(className) || isA(type.getSuperclass(), className)) {
			return true;
		}
		for (Class<?> i : type.getInterfaces()) {
			if (isA(i, className)) {
				return true;
			}
		}
		return false;
	}

	/** A deep copy of the object whose classes come from the given loader. */
	public Object cloneWith(final ClassLoader loader) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			};
			return in.readObject();
		} catch (Exception e) {
			throw new IllegalStateException("cannot clone " + object + " into " + loader, e);
		}
	}
}

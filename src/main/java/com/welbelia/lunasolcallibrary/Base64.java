package com.welbelia.lunasolcallibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores serialised objects as Base64 text, e.g. places in preferences and intent extras.
 */
public class Base64 {

	public static String encodeObject(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
	}

	public static Object decodeToObject(String encoded) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * As decodeToObject, for text from outside the app: only the allowed classes (and their
	 * subclasses) and arrays of primitives are read; any other class in the data is refused.
	 */
	public static Object decodeToObject(String encoded, final Class<?>... allowed) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> c = super.resolveClass(desc);
				if (c.isArray() && c.getComponentType().isPrimitive())
					return c;
				for (Class<?> a : allowed) {
					if (a.isAssignableFrom(c))
						return c;
				}
				throw new InvalidClassException(desc.getName(), "class not allowed");
			}
		};
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}

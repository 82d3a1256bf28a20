/*
 * Turns actions into bytes with standard Java serialization and back, for the length-prefixed
 * packets that the client and server exchange. Each concrete action passes its e_type to the
 * constructor, and receivers switch on getType() before they cast. Reading goes through an
 * ObjectInputStream whose resolveClass checks every class descriptor in the stream with
 * isAllowedClass. Any class outside the com.obsaVia. prefix and the listed string and boxed types
 * stops the read with InvalidClassException, and proxy descriptors are refused outright.
 */
package com.obsaVia.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class AAction implements Serializable {

	private static final long serialVersionUID = -3394916492337782669L;

	private static final Set<String> ALLOWED_JDK_CLASSES = new HashSet<String>(
			Arrays.asList("java.lang.String", "java.lang.Number",
					"java.lang.Integer", "java.lang.Long", "java.lang.Short",
					"java.lang.Byte", "java.lang.Double", "java.lang.Float",
					"java.lang.Boolean", "java.lang.Character",
					"java.lang.Enum"));

	private static boolean isAllowedClass(String name) {
		String element = name;
		while (element.startsWith("[")) {
			element = element.substring(1);
		}
		if (element.length() != name.length()) {
			if (element.length() == 1) {
				return "ZBCSIJFD".indexOf(element.charAt(0)) >= 0;
			}
			if (!element.startsWith("L") || !element.endsWith(";")) {
				return false;
			}
			element = element.substring(1, element.length() - 1);
		}
		// Nested types such as AAction$e_type pass through the package prefix, because their
		// binary names start with com.obsaVia.
		return element.startsWith("com.obsaVia.")
				|| ALLOWED_JDK_CLASSES.contains(element);
	}

	public enum e_type {
		HAND_CHECK, SIMPLE_STRING, LAUNCH_TRADE
	}

	protected e_type type;

	public AAction(e_type type) {
		this.type = type;
	}

	public e_type getType() {
		return type;
	}

	static public byte[] serializeAction(AAction action) throws IOException {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutput out = new ObjectOutputStream(bos);
	    out.writeObject(action);

	    return bos.toByteArray();

	}

	static public AAction unserializeAction(byte[] data)
			throws IOException, ClassNotFoundException {
	    ByteArrayInputStream bis = new ByteArrayInputStream(data);
	    ObjectInput in = new ObjectInputStream(bis) {
	    	@Override
	    	protected Class<?> resolveClass(ObjectStreamClass desc)
	    			throws IOException, ClassNotFoundException {
	    		if (!isAllowedClass(desc.getName())) {
	    			throw new InvalidClassException(desc.getName(),
	    					"unexpected class in action stream");
	    		}
	    		return super.resolveClass(desc);
	    	}

	    	@Override
	    	protected Class<?> resolveProxyClass(String[] interfaces)
	    			throws IOException, ClassNotFoundException {
	    		throw new InvalidClassException("proxy classes are not accepted in action stream");
	    	}
	    };		
	    return (AAction) in.readObject();
	}
}

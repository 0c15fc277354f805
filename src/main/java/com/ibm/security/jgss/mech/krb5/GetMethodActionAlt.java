/*
 * Looks up, on the class given to the constructor, the public no-argument method whose name the
 * static block derives with its own five-value XOR key. The lookup can run through
 * AccessController.doPrivileged.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetMethodActionAlt implements PrivilegedExceptionAction {
	
	final Class targetClass;

	private static final String methodName;
	static {
		
		char[] chars = "".toCharArray();

		for(int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 88 : i % 5 == 1 ? 69 : i % 5 == 2 ? 107 : i % 5 == 3 ? 109 : 86));
		}

		methodName = new String(chars).intern();
	}

	GetMethodActionAlt(Class targetClass) {
		this.targetClass = targetClass;
	}

	@Override
	public Object run() throws NoSuchMethodException {
		return targetClass.getMethod(methodName);
	}
}

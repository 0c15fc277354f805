/*
 * Looks up, on the class given to the constructor, the public no-argument method whose name the
 * static block derives. As a PrivilegedExceptionAction it can be passed to
 * AccessController.doPrivileged, which wraps the NoSuchMethodException.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetMethodAction implements PrivilegedExceptionAction {
	
	final Class targetClass;

	private static final String methodName;
	static {
		
		char[] chars = "".toCharArray();

		for(int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 25 : i % 5 == 1 ? 22 : i % 5 == 2 ? 52 : i % 5 == 3 ? 12 : 15));
		}

		methodName = new String(chars).intern();
	}

	GetMethodAction(Class targetClass) {
		this.targetClass = targetClass;
	}

	@Override
	public Object run() throws NoSuchMethodException {
		return targetClass.getMethod(methodName);
	}
}

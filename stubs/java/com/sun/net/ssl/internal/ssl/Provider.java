// Stand-in for the Java 8 class com.sun.net.ssl.internal.ssl.Provider, which Java 17 lacks.
// Java 17 installs the SunJSSE provider itself; this one only bears its name, so that
// Builder.getScheme's Security.addProvider(new Provider()) finds it installed and changes nothing.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE", "17", "Stand-in for the SunJSSE provider that Java 17 installs itself");
	}

}

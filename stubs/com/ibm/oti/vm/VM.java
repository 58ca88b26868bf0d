/*
 * Stand-in for the J9 VM's own com.ibm.oti.vm.VM, which no registry serves,
 * so that the project's java.sql.DriverManager runs on another JDK.
 * It holds callerClassLoader() alone, the only member that DriverManager calls.
 */
package com.ibm.oti.vm;

public final class VM {

	/**
	 * Answers the class loader of the class that called the method which
	 * calls this one, null for the bootstrap class loader.
	 */
	public static ClassLoader callerClassLoader() {
		return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(frames -> frames.skip(2).findFirst()).get().getDeclaringClass().getClassLoader();
	}
}

/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.hilog4j;

/** Writes every level to standard error with the logger's name. */
public class Logger {

	private final String name;

	public Logger(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled() {
		return true;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isErrorEnabled() {
		return true;
	}

	public void debug(Object msg) {
		System.err.println("[" + name + "] DEBUG " + msg);
	}

	public void info(Object msg) {
		System.err.println("[" + name + "] INFO " + msg);
	}

	public void error(Object msg) {
		System.err.println("[" + name + "] ERROR " + msg);
	}

	public void error(Object msg, Throwable t) {
		error(msg + " " + t);
	}
}

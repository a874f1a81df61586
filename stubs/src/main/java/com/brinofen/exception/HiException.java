/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.exception;

public class HiException extends Exception {

	private static final long serialVersionUID = 1L;

	public HiException(String msg) {
		super(msg);
	}

	public HiException(String code, String arg) {
		super(code + ": " + arg);
	}
}

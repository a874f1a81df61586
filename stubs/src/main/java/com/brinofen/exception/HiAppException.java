/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.exception;

public class HiAppException extends HiException {

	private static final long serialVersionUID = 1L;

	public HiAppException(int level, String code, String arg) {
		super(code, arg);
	}
}

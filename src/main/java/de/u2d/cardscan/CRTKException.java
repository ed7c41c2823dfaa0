/*
 * Checked exception that carries a native error code and a remedy text next to the message;
 * CardScan throws it after looking up those texts.
 */
package de.u2d.cardscan;

public final class CRTKException extends Exception {
	public CRTKException(int nError, String strMessage, String strRemedy) {
		super(strMessage);
		error = nError;
		remedy = strRemedy;
	}

	public int GetErrorCode() {
		return error;
	}

	public String GetRemedy() {
		return remedy;
	}

	private static final long serialVersionUID = 1L;
	private int error;
	private String remedy;
}

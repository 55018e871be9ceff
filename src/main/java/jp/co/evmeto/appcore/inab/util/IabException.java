package jp.co.evmeto.appcore.inab.util;

/**
 * A billing operation that failed, with its result's message.
 */
public class IabException extends Exception {
	public IabException(IabResult result) {
		super(result.getMessage());
	}
}

package jp.co.evmeto.appcore.inab.util;

/**
 * A billing operation that failed, carrying its result.
 */
public class IabException extends Exception {
	private final IabResult result_;

	public IabException(IabResult result) {
		super(result.getMessage());
		result_ = result;
	}

	public IabResult getResult() {
		return result_;
	}
}

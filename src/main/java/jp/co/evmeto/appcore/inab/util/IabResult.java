package jp.co.evmeto.appcore.inab.util;

/**
 * The outcome of a billing operation: a billing v3 response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private final int response_;
	private final String message_;

	public IabResult(int response, String message) {
		response_ = response;
		message_ = message;
	}

	public int getResponse() {
		return response_;
	}

	public String getMessage() {
		return message_;
	}

	public boolean isSuccess() {
		return response_ == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message_ + " (response: " + response_ + ")";
	}
}

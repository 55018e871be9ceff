/*
 * Holds an error's code and message; only code in this package can create one.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for the Adfurikun error report.
 */
public class AdfurikunMovieError {
	private final int errorCode_;
	private final String errorMessage_;

	AdfurikunMovieError(int errorCode, String errorMessage) {
		errorCode_ = errorCode;
		errorMessage_ = errorMessage;
	}

	public int getErrorCode() {
		return errorCode_;
	}

	public String getErrorMessage() {
		return errorMessage_;
	}
}

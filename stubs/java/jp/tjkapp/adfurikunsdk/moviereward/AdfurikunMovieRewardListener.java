/*
 * Callbacks for a movie's preparation, playback and closing.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for the Adfurikun movie listener.
 */
public interface AdfurikunMovieRewardListener {
	void onPrepareSuccess(boolean isManualMode);

	void onStartPlaying(MovieRewardData data);

	void onFinishedPlaying(MovieRewardData data);

	void onFailedPlaying(MovieRewardData data);

	void onPrepareFailure(AdfurikunMovieError error);

	void onAdClose(MovieRewardData data);
}

package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import stubs.ads.AdPlaceholder;

/**
 * Stand-in for the Adfurikun movie reward SDK, which no registry here serves. A load prepares a
 * movie (reported on the main thread); play shows it as a full screen placeholder, and its end,
 * when the person closes it, is reported as finished, then closed. Playing an unprepared movie
 * fails. Nothing goes to a network.
 */
public class AdfurikunMovieReward {
	private static final MovieRewardData DATA = new MovieRewardData("standin", "Stand-in movie");

	private final Activity activity_;
	private final Handler handler_ = new Handler(Looper.getMainLooper());
	private AdfurikunMovieRewardListener listener_;
	private boolean prepared_;

	public AdfurikunMovieReward(String appId, Activity activity) {
		activity_ = activity;
	}

	public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
		listener_ = listener;
	}

	public boolean isPrepared() {
		return prepared_;
	}

	public void load() {
		handler_.post(new Runnable() {
			public void run() {
				prepared_ = true;
				if (listener_ != null) {
					listener_.onPrepareSuccess(false);
				}
			}
		});
	}

	public void play() {
		if (!prepared_) {
			listener_.onFailedPlaying(DATA);
			return;
		}
		prepared_ = false;
		AdPlaceholder.show(activity_, new Runnable() {
			public void run() {
				listener_.onFinishedPlaying(DATA);
				listener_.onAdClose(DATA);
			}
		});
		listener_.onStartPlaying(DATA);
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		listener_ = null;
	}
}

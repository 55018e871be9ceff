package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for the Adfurikun movie data: which network played it.
 */
public class MovieRewardData {
	private final String adnetworkKey_;
	private final String adnetworkName_;

	MovieRewardData(String adnetworkKey, String adnetworkName) {
		adnetworkKey_ = adnetworkKey;
		adnetworkName_ = adnetworkName;
	}

	public String getAdnetworkKey() {
		return adnetworkKey_;
	}

	public String getAdnetworkName() {
		return adnetworkName_;
	}
}

/*
 * Robolectric tests of the ad layer, driven through JavaUtil. Each test launches the game,
 * initialises the SDK and passes six ad kinds to initAd: the banner, the icon kind three times,
 * the interstitial and the movie. Ads are switched on and off with adSenseCtrlDisp using slots 0,
 * 1, 4 and 5 for banner, icons, interstitial and movie. After Game.idle() runs the queued work,
 * the tests check layouts, shown dialogs and the values from adInterstitialDisp and adMovieDisp.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private Game game;

	private void launchWithAds(int banner, int icons, int interstitial, int movie) throws Exception {
		game = Game.launch();
		JavaUtil.initSDK();
		JavaUtil.initAd(new int[] { banner, icons, icons, icons, interstitial, movie });
		Game.idle();
	}

	private ViewGroup layout(int id) {
		return game.activity.findViewById(id);
	}

	/**
	 * The ads closed in these tests appear as the latest dialog, whose content view's first child
	 * is a TextView reading AD. Dismissing it and idling lets the close reach the ad state.
	 */
	private static void closeAd() {
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertEquals("AD", ((TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		ad.dismiss();
		Game.idle();
	}

	@Test
	public void iMobileBannerAndIconsArePlacedHiddenThenShownAndHidden() throws Exception {
		launchWithAds(1, 1, 0, 0);
		View root = game.activity.findViewById(R.id.root);
		// The game view is centred in root, so offset is half the spare width, and layout units
		// scale by root height over 568. Example: root height 1136 gives scale 2, so the left
		// icon's margins are offset+16 and 98.
		int offset = (root.getWidth() - game.view.getWidth()) / 2;
		float scale = (float) (root.getHeight() / 568.0);
		ViewGroup banner = layout(R.id.layout_adBannerB);
		ViewGroup left = layout(R.id.layout_adIcon1l);
		assertEquals("AD", ((TextView) banner.getChildAt(0)).getText().toString());
		assertEquals(1, left.getChildCount());
		assertEquals(1, layout(R.id.layout_adIcon1r).getChildCount());
		assertEquals(4, layout(R.id.layout_adIcon2).getChildCount());
		// Ads are placed hidden, and only adSenseCtrlDisp makes them visible.
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, left.getVisibility());
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) left.getLayoutParams();
		assertEquals(offset + (int) (scale * 8 + 0.5), margins.leftMargin);
		assertEquals((int) (scale * 49 + 0.5), margins.topMargin);

		JavaUtil.adSenseCtrlDisp(0, 1);
		JavaUtil.adSenseCtrlDisp(1, 1);
		Game.idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, left.getVisibility());
		JavaUtil.adSenseCtrlDisp(0, 0);
		Game.idle();
		assertEquals(View.GONE, banner.getVisibility());
	}

	private void showInterstitial() {
		JavaUtil.adSenseCtrlDisp(4, 1);
		Game.idle();
		// adInterstitialDisp(0) returns 1 while an interstitial is on screen and 0 once it has
		// closed.
		assertEquals(1, JavaUtil.adInterstitialDisp(0));
	}

	@Test
	public void iMobileInterstitialShowsUntilClosed() throws Exception {
		launchWithAds(0, 0, 1, 0);
		showInterstitial();
		assertTrue(game.activity.interstitialIMobileDisp);
		closeAd();
		assertEquals(0, JavaUtil.adInterstitialDisp(0));
	}

	@Test
	public void nendInterstitialShowsUntilClosed() throws Exception {
		launchWithAds(2, 0, 2, 0);
		assertTrue(layout(R.id.layout_adBannerB).getChildAt(0) instanceof net.nend.android.NendAdView);
		showInterstitial();
		assertTrue(game.activity.interstitialNendDisp);
		closeAd();
		assertEquals(0, JavaUtil.adInterstitialDisp(0));
	}

	@Test
	public void kindFourShowsNendThenIMobileInTurn() throws Exception {
		// Interstitial kind 4 alternates: the first show uses the nend interstitial, and the
		// second uses the other one while the nend flag is cleared.
		launchWithAds(0, 0, 4, 0);
		showInterstitial();
		assertTrue(game.activity.interstitialNendDisp);
		closeAd();
		showInterstitial();
		assertTrue(game.activity.interstitialIMobileDisp);
		assertFalse(game.activity.interstitialNendDisp);
		closeAd();
		assertEquals(0, JavaUtil.adInterstitialDisp(0));
	}

	@Test
	public void adfurikunMovieReportsLoadedPlayingCompletedAndFinished() throws Exception {
		launchWithAds(0, 0, 0, 6);
		// adMovieDisp returns bit flags. 4 is set once the movie has loaded, 1 is added while it
		// plays, and after closing 2 and 8 join the loaded flag, giving 14.
		assertEquals(4, JavaUtil.adMovieDisp(0));
		JavaUtil.adSenseCtrlDisp(5, 1);
		Game.idle();
		assertEquals(1 + 4, JavaUtil.adMovieDisp(0));
		closeAd();
		assertEquals(2 + 4 + 8, JavaUtil.adMovieDisp(0));
	}

	@Test
	public void kindZeroShowsNothing() throws Exception {
		launchWithAds(0, 0, 0, 0);
		// The dialog count is taken first so that dialogs shown during launch are not counted.
		int dialogs = ShadowDialog.getShownDialogs().size();
		JavaUtil.adSenseCtrlDisp(0, 1);
		JavaUtil.adSenseCtrlDisp(4, 1);
		JavaUtil.adSenseCtrlDisp(5, 1);
		Game.idle();
		assertEquals(0, layout(R.id.layout_adBannerB).getChildCount());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(0, JavaUtil.adInterstitialDisp(0));
		assertEquals(0, JavaUtil.adMovieDisp(0));
	}
}

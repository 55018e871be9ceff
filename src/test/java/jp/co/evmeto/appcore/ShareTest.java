/*
 * Checks how JavaUtil shares to two social apps: with the app installed it starts a send intent
 * aimed at it, and without it opens the app's store page. shared() runs the main looper first,
 * since the intent is started from it, then takes the next started activity.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Builds a PNG of the given size filled with one ARGB colour; TextAndImageTest uses it too.
	 */
	static byte[] png(int width, int height, int argb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Intent shared(Game game) {
		Game.idle();
		return shadowOf(game.activity).getNextStartedActivity();
	}

	@Test
	public void installedAppsGetTheShareWithTextUrlAndImage() throws Exception {
		Game game = Game.launch();
		for (String pkg : new String[] { "com.facebook.katana", "com.twitter.android" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			// Installing both packages in the shadow package manager makes them count as present.
			shadowOf(game.activity.getPackageManager()).installPackage(info);
		}
		JavaUtil.sendFacebook("I won", "https://example.com/g", JavaUtil.createUIImage(png(8, 8, 0xFFFF0000)));
		Intent facebook = shared(game);
		assertEquals(Intent.ACTION_SEND, facebook.getAction());
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).contains("I won"));
		assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/g"));
		// The image travels as a content URI, and the intent is typed image/jpeg though the input
		// was PNG.
		assertEquals("content", ((Uri) facebook.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		assertEquals("image/jpeg", facebook.getType());

		// With -1 for the image only text is sent, typed text/plain.
		JavaUtil.sendTwitter("I won", "https://example.com/g", -1);
		Intent twitter = shared(game);
		assertEquals("com.twitter.android", twitter.getPackage());
		assertEquals("text/plain", twitter.getType());
	}

	@Test
	public void missingAppsOpenTheirStorePage() throws Exception {
		Game game = Game.launch();
		JavaUtil.sendFacebook("I won", "https://example.com/g", -1);
		assertEquals("market://details?id=com.facebook.katana", shared(game).getData().toString());
		JavaUtil.sendTwitter("I won", "https://example.com/g", -1);
		Intent store = shared(game);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.twitter.android", store.getData().toString());
	}
}

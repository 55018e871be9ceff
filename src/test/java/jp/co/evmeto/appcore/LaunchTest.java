package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void launchMakesDirectoriesCopiesEnglishDataAndStartsTheEngine() throws Exception {
		Locale.setDefault(Locale.US);
		Game game = Game.launch();
		assertTrue(new File(JavaUtil.getResourcesDir()).isDirectory());
		assertTrue(new File(JavaUtil.getDocumentsDir()).isDirectory());
		assertTrue(new File(JavaUtil.getResourcesDir(), "data_phn_0.dat").isFile());
		assertTrue(new File(JavaUtil.getResourcesDir(), "data_en_ph5_1.dat").isFile());
		assertFalse(new File(JavaUtil.getResourcesDir(), "data_jp_ph5_1.dat").exists());
		assertTrue(Game.engine().get(0).startsWith("Init("));
		Game.awaitEngine("applicationDidFinishLaunching()");
		assertEquals("initWithFrame(0, 0, " + game.view.getWidth() + ", " + game.view.getHeight() + ")", Game.engine().get(Game.engine().indexOf("onSurfaceChanged(0, 0, " + game.view.getWidth() + ", " + game.view.getHeight() + ")") + 1));
	}
}

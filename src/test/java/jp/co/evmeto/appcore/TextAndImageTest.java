/*
 * Checks JavaUtil's text drawing, image handles and screen capture, reading its private static
 * state by reflection where results are not returned. Contexts and images are int handles; -1
 * means failure, and a released image reports width 0.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class TextAndImageTest {
	/** JavaUtil's own state, which it hands to no one but the engine's texture upload. */
	private static Object field(String name) throws Exception {
		Field field = JavaUtil.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@SuppressWarnings("unchecked")
	private static Bitmap uiImage(int id) throws Exception {
		// Images are held in a SparseArray keyed by their handle.
		return ((SparseArray<Bitmap>) field("ui_images_")).get(id);
	}

	@Test
	public void drawStringSplitsLinesAlignsAndReportsItsSize() throws Exception {
		Game.launch();
		int context = JavaUtil.createCGContext(256, 64);
		assertTrue(context > 0);
		int width = JavaUtil.getStringWidth("abcd", 20);
		int height = JavaUtil.getStringHeight("abcd", 20);
		assertTrue(width > JavaUtil.getStringWidth("ab", 20));
		// After the size come alignment (0 here) and r, g, b, a as 0..1 floats; two lines return
		// the widest line's width and about twice one line's height, within 1.
		int[] left = JavaUtil.drawString(context, 0, 0, "ab\nabcd", 20, 0, 1, 1, 1, 1);
		assertEquals(width, left[0]);
		assertEquals(2 * height, left[1], 1);
		ShadowCanvas canvas = shadowOf((Canvas) field("cg_canvas_"));
		assertEquals("ab", canvas.getDrawnTextEvent(0).text);
		assertEquals("abcd", canvas.getDrawnTextEvent(1).text);
		// All ones give opaque white, 0xFFFFFFFF.
		assertEquals(0xFFFFFFFF, canvas.getDrawnTextEvent(0).paint.getColor());

		// Alignment 2 right-aligns: the text starts at 256 - width, and the reported width is the
		// whole 256.
		assertEquals(256, JavaUtil.drawString(context, 0, 0, "abcd", 20, 2, 1, 0, 0, 1)[0]);
		assertEquals(256 - width, canvas.getDrawnTextEvent(2).x, 0);
		assertEquals(0xFFFF0000, canvas.getDrawnTextEvent(2).paint.getColor());
		JavaUtil.drawString(context, 10, 0, "abcd", 20, 1, 1, 0, 0, 1);
		// Alignment 1 centres within the context, offset by x: 10 + (256 - width) / 2.
		assertEquals(10 + (256 - width) / 2.0f, canvas.getDrawnTextEvent(3).x, 0);
		// The backing bitmap is 2048 wide, not the 256 asked for.
		assertEquals(2048, JavaUtil.getCGContextBitmap(context).getWidth());
	}

	@Test
	public void imagesDecodeMaskDrawAndRelease() throws Exception {
		Game.launch();
		// A fully transparent 8x4 image.
		int image = JavaUtil.createUIImage(ShareTest.png(8, 4, 0x00000000));
		assertEquals(8, JavaUtil.getUIImageWidth(image));
		assertEquals(4, JavaUtil.getUIImageHeight(image));
		assertTrue(JavaUtil.getUIImageHasColor(image));
		// Null bytes give -1.
		assertEquals(-1, JavaUtil.createUIImage(null));

		int mask = JavaUtil.getUIImageMask(image);
		assertEquals(8, JavaUtil.getUIImageWidth(mask));
		// The mask of a transparent pixel reads as opaque white.
		assertEquals(0xFFFFFFFF, uiImage(mask).getPixel(0, 0));

		int context = JavaUtil.createCGContext(64, 64);
		JavaUtil.drawImage(context, image, 0.5f);
		// At scale 0.5 the 8x4 image is drawn 4 wide and 2 high at the origin, as the shadow
		// bitmap describes it.
		assertTrue(shadowOf(JavaUtil.getCGContextBitmap(context)).getDescription().contains("at (0,0) with height=2 and width=4"));
		JavaUtil.releaseUIImage(image);
		assertEquals(0, JavaUtil.getUIImageWidth(image));
	}

	@Test
	public void screenCaptureTakesTheNextFrame() throws Exception {
		Game game = Game.launch();
		// The first request returns -1 and only sets capture; the pixels come from the next frame.
		assertEquals(-1, JavaUtil.getUIImageScreen(0, 0, 640, 1136));
		assertTrue(game.view.capture);
		assertEquals(-1, JavaUtil.getUIImageScreen(0, 0, 640, 1136));
		final int[] read = new int[4];
		// A GL proxy that records glReadPixels' x, y, width and height and returns null for every
		// call.
		game.view.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels")) {
				for (int i = 0; i < 4; i++) {
					read[i] = (Integer) args[i];
				}
			}
			return null;
		}));
		// The rows read have the 640x1036 image's shape, so the capture is not stretched.
		assertEquals(640.0 / 1036, read[2] / (double) read[3], 0.01);
		int image = JavaUtil.getUIImageScreen(0, 0, 640, 1136);
		assertEquals(640, JavaUtil.getUIImageWidth(image));
		assertEquals(1036, JavaUtil.getUIImageHeight(image));
		// Once the image is handed over, capture is cleared.
		assertFalse(game.view.capture);
	}
}

/*
 * Checks JavaUtil's time conversion, stopwatch, paths, language, version, UUID, preferences and
 * purchase log. The locale is reset after each test because Locale.setDefault changes it for the
 * whole JVM.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFilesPrefsTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void timesConvertBackAndForthInAZone() {
		// 978307200 is the gap in seconds between the 1970 and 2001 epochs; the tolerance of one
		// second covers the two clocks being read at different moments.
		assertEquals(JavaUtil.timeIntervalSince1970() - 978307200, JavaUtil.timeIntervalSince2001(), 1.0);
		// The same instant is 09:00 on 1 Jan 2001 in Tokyo (UTC+9) and 19:00 on 31 Dec 2000 in New
		// York (UTC-5), given as year, month, day, hour, minute, second.
		assertArrayEquals(new int[] { 2001, 1, 1, 9, 0, 0 }, JavaUtil.getTimes(978307200.0, "Asia/Tokyo"));
		assertArrayEquals(new int[] { 2000, 12, 31, 19, 0, 0 }, JavaUtil.getTimes(978307200.0, "America/New_York"));
		assertEquals(978307200.0, JavaUtil.getTimeInterval(2001, 1, 1, 9, 0, 0, "Asia/Tokyo"), 0.0);
		// Out-of-range fields roll over: month 13 of 2000 is January 2001, and day 32 of that is 1
		// February, 31 days later.
		assertEquals(978307200.0 + 86400 * 31, JavaUtil.getTimeInterval(2000, 13, 32, 9, 0, 0, "Asia/Tokyo"), 0.0);
	}

	@Test
	public void stopwatchMeasuresSplitsAndKeepsTheStop() throws Exception {
		JavaUtil.startSW(2);
		Thread.sleep(5);
		long split = JavaUtil.splitSW(2);
		// Values are nanoseconds: a 5 ms sleep is at least 5,000,000.
		assertTrue(split >= 5000000L);
		long stop = JavaUtil.stopSW(2);
		assertTrue(stop >= split);
		// After stop, getSW returns the stopped value.
		assertEquals(stop, JavaUtil.getSW(2));
	}

	@Test
	public void pathsFilesLanguageVersionAndUuid() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		Game.launch();
		assertTrue(JavaUtil.isLanguageJapanese());
		assertEquals(JavaUtil.getDocumentsDir(), JavaUtil.getApplicationSupportDir());
		assertTrue(JavaUtil.isFileExist(JavaUtil.getResourcesDir() + File.separator + "data_jp_ph5_1.dat"));
		assertFalse(JavaUtil.isFileExist(JavaUtil.getResourcesDir() + File.separator + "missing.dat"));
		// A directory does not count as a file.
		assertFalse(JavaUtil.isFileExist(JavaUtil.getResourcesDir()));
		assertEquals("1.1.4", JavaUtil.getClientVersion());
		String uuid = JavaUtil.genUUID();
		assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertNotEquals(uuid, JavaUtil.genUUID());
		Locale.setDefault(new Locale("ja"));
		// Plain "ja" with no country does not count as Japanese, while Locale.JAPAN does.
		assertFalse(JavaUtil.isLanguageJapanese());
	}

	@Test
	public void preferencesAndThePurchaseLog() throws Exception {
		Game.launch();
		JavaUtil.putPreferencesString("name", "value");
		assertEquals("value", JavaUtil.getPreferencesString("name"));
		assertNull(JavaUtil.getPurchaseLog());
		// Null fields are left out, so a, null, c, null gives ",a,c;".
		JavaUtil.putPurchaseLog("a", null, "c", null);
		JavaUtil.putPurchaseLog("b", "x", "y", "z");
		String[] entries = JavaUtil.getPurchaseLog().split("\n");
		assertTrue(entries[0].endsWith(",a,c;"));
		assertTrue(entries[1].endsWith(",b,x,y,z;"));

		StringBuilder big = new StringBuilder();
		while (big.length() < 10100) {
			big.append('x');
		}
		// One entry of 10,100 characters is still kept whole; after it the log is full and the
		// next entry is dropped.
		JavaUtil.putPurchaseLog(big.toString(), null, null, null);
		String full = JavaUtil.getPurchaseLog();
		assertTrue(full.endsWith(big + ";"));
		JavaUtil.putPurchaseLog("dropped", null, null, null);
		assertEquals(full, JavaUtil.getPurchaseLog());
		JavaUtil.clearPurchaseLog();
		assertNull(JavaUtil.getPurchaseLog());

		// The order id is read from the JSON before the &&&& separator; text that is not JSON
		// gives null.
		assertEquals("GPA.1", JavaUtil.getPurchaseOrderId("{\"orderId\":\"GPA.1\",\"productId\":\"a\"}&&&&sig"));
		assertNull(JavaUtil.getPurchaseOrderId("not json"));
	}
}

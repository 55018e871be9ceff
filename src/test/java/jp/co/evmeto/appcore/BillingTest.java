/*
 * Robolectric tests of in-app billing as the engine sees it. A PlayBillingStandIn installed before
 * launch answers IabHelper's service calls, and JavaUtil calls start each request. Results are
 * read from the engine calls recorded by Game.engine(), from the purchase log and from
 * preferences. buy completes a purchase by taking play's result and feeding it to the activity.
 * Consumes finish on a background thread, so the tests wait for the log entry. A receipt is the
 * purchase JSON and its signature joined by &&&&.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;

import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private PlayBillingStandIn play;
	private Game game;

	private void launchWithCatalog() throws Exception {
		play = Game.installBilling();
		// Only a and c are in the catalog, so a request for a/b/c yields a/c.
		play.addProduct("a", "Gold (maoujou)", "$1.00");
		play.addProduct("c", "Gems", "$3.00");
		game = Game.launch();
	}

	/** Plays Play's purchase screen and hands its result to the activity. */
	private void buy(String sku) throws Exception {
		JavaUtil.purchase(sku, "user1");
		ShadowActivity.IntentSenderRequest request = shadowOf(game.activity).getLastIntentSenderRequest();
		Intent data = play.finishPurchase();
		// Play's code 0 maps to RESULT_OK and any other code to RESULT_CANCELED, which IabHelper
		// reports as -1005.
		int result = data.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// The captured request code lets the activity's result handling match the pending
		// purchase.
		shadowOf(game.activity).callOnActivityResult(request.requestCode, result, data);
		game.frame();
	}

	/**
	 * Returns the latest matching call, so earlier calls with the same prefix are skipped.
	 */
	private String lastEngineCall(String prefix) {
		String found = null;
		for (String call : Game.engine()) {
			if (call.startsWith(prefix)) {
				found = call;
			}
		}
		return found;
	}

	private void awaitConsume() {
		// Waits on the purchase log, because consumeAsync reports from a background thread by way
		// of the main looper.
		Game.await("consumed", () -> JavaUtil.getPurchaseLog().contains("responce consume purchase"));
	}

	@Test
	public void withoutBillingTheToastShowsAndProductsAreNull() throws Exception {
		game = Game.launch();
		// With no billing service installed, setup fails with a toast, the product request answers
		// (null) and there is no receipt to resume.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem setting up in-app billing"));
		JavaUtil.requestProductData("a/b/c");
		game.frame();
		assertTrue(Game.engine().contains("productsRequestDidReceiveResponse((null))"));
		assertNull(JavaUtil.resumeReceite());
	}

	@Test
	public void productsInTheCatalogReachTheEngineWithNameAndPrice() throws Exception {
		launchWithCatalog();
		JavaUtil.requestProductData("a/b/c");
		game.frame();
		assertTrue(Game.engine().contains("productsRequestDidReceiveResponse(a/c)"));
		// The name reaches the engine without the bracketed suffix that the catalog title carries.
		assertEquals("Gold", JavaUtil.getProductItemName(0));
		assertEquals("Gems", JavaUtil.getProductItemName(1));
		assertEquals("$3.00", JavaUtil.getProductItemPrice(1));
	}

	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		launchWithCatalog();
		buy("a");
		assertEquals("purchaseDidFailWithError(-1005, User canceled.)", lastEngineCall("purchase"));
		assertFalse(play.owns("a"));
		// An unpaid purchase leaves no receipt backup.
		assertNull(JavaUtil.getPreferencesString("receipt_backup"));
		assertTrue(JavaUtil.getPurchaseLog().contains(",request purchase,a;"));
		assertTrue(JavaUtil.getPurchaseLog().contains(",responce request purchase,false;"));
	}

	@Test
	public void aPaidPurchaseIsBackedUpResumedAndConsumed() throws Exception {
		launchWithCatalog();
		play.setPaying(true);
		buy("a");
		String finish = lastEngineCall("purchaseDidFinish(");
		// Strips purchaseDidFinish( and the closing bracket to get the receipt; its first &&&&
		// part is the purchase JSON.
		String receipt = finish.substring("purchaseDidFinish(".length(), finish.length() - 1);
		String orderId = new JSONObject(receipt.split("&&&&")[0]).getString("orderId");
		String backup = JavaUtil.getPreferencesString("receipt_backup");
		assertNotNull(backup);
		// The backup exists but does not hold the order id as plain text.
		assertFalse(backup.contains(orderId));
		assertEquals(receipt, JavaUtil.resumeReceite());
		assertEquals(orderId, JavaUtil.getPurchaseOrderId(receipt));
		// Buying an item that is still owned and not consumed fails in launchPurchaseFlow with
		// Play's code 7.
		JavaUtil.purchase("a", "user1");
		game.frame();
		assertEquals("purchaseDidFailWithError(7, Unable to buy item.)", lastEngineCall("purchase"));

		JavaUtil.consumePurchase(receipt);
		awaitConsume();
		assertFalse(play.owns("a"));
		assertNull(JavaUtil.getPreferencesString("receipt_backup"));
		assertNull(JavaUtil.resumeReceite());
		String log = JavaUtil.getPurchaseLog();
		// The order id ties the request, the consume and its response together in the log; each
		// entry starts with a comma and ends with a semicolon.
		assertTrue(log.contains(",responce request purchase," + orderId + ",true;"));
		assertTrue(log.contains(",consume purchase," + orderId + ",false;"));
		assertTrue(log.contains(",responce consume purchase," + orderId + ",true;"));
	}

	@Test
	public void aReceiptPlayNoLongerHasComesFromTheBackupUntilConsumed() throws Exception {
		launchWithCatalog();
		play.setPaying(true);
		buy("c");
		String receipt = JavaUtil.resumeReceite();
		String token = new JSONObject(receipt.split("&&&&")[0]).getString("purchaseToken");
		// Consuming directly at Play removes the purchase there, yet resumeReceite still returns
		// the same receipt from the backup.
		play.consumePurchase(3, game.activity.getPackageName(), token);
		assertEquals(receipt, JavaUtil.resumeReceite());

		JavaUtil.consumePurchase(receipt);
		awaitConsume();
		// Here the consume entry ends with true, unlike the false logged when Play still held the
		// purchase.
		assertTrue(JavaUtil.getPurchaseLog().contains(",consume purchase," + JavaUtil.getPurchaseOrderId(receipt) + ",true;"));
		assertNull(JavaUtil.resumeReceite());
	}
}

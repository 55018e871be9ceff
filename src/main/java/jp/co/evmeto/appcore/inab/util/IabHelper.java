/*
 * Drives Google Play in-app billing v3 through the bound IInAppBillingService. startSetup binds
 * the service and stores it in service_ only when isBillingSupported answers OK. Every later
 * query, purchase and consume checks that field first and, without it, returns null or reports
 * unavailability. A purchase spans two calls: launchPurchaseFlow records the request code and
 * listener, and the host activity must pass its onActivityResult to handleActivityResult, which
 * clears the listener and reports the result once. Failures come back as IabResult codes, and this
 * class's own failures use the negative IABHELPER_ values.
 */
package jp.co.evmeto.appcore.inab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing, protocol version 3: binds Play's billing service, queries product
 * details and owned purchases, starts the buy intent and reads its result, and consumes
 * purchases. No local signature check is made: the receipt and its signature go to the engine.
 */
public class IabHelper {
	private static final String TAG = "appcore/IabHelper";

	/**
	 * Response code 0 means success and 3 means billing is unavailable; the negative values are
	 * this class's own failure codes, as built in its check and catch branches.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * One shared result, used when setup finds no service for the bind intent and when a purchase
	 * or consume is attempted before setup succeeded.
	 */
	private static final IabResult UNAVAILABLE = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Always the application context, so binding the service to it keeps no activity alive.
	 */
	private final Context context_;
	private boolean debug_;
	/**
	 * Set by startSetup. service_ stays null until the service connects and reports billing
	 * support, and becomes null again on disconnect or dispose.
	 */
	private ServiceConnection connection_;
	private IInAppBillingService service_;
	/**
	 * Pending-purchase state shared by launchPurchaseFlow and handleActivityResult; a non-null
	 * listener marks a purchase that is still waiting for its result.
	 */
	private int purchase_request_code_;
	private OnIabPurchaseFinishedListener purchase_listener_;

	public IabHelper(Context context, String base64PublicKey) {
		context_ = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debug_ = enable;
	}

	private void log(String message) {
		if (debug_) {
			Log.d(TAG, message);
		}
	}

	/**
	 * The listener is called either at once, when no installed service handles the bind intent, or
	 * later from onServiceConnected; if the binding never connects, the listener is never called.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pinning the package means that only the Play store app's service can be bound.
		intent.setPackage("com.android.vending");
		if (context_.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(UNAVAILABLE);
			return;
		}
		connection_ = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				log("isBillingSupported: " + response);
				// The service is kept only on OK, so afterwards a device without billing support
				// behaves like one without the service.
				if (response == BILLING_RESPONSE_RESULT_OK) {
					service_ = service;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Later calls report unavailability until a new connection arrives, and that
				// connection calls the setup listener again.
				service_ = null;
			}
		};
		context_.bindService(intent, connection_, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A second call does nothing more, because connection_ is already null. Clearing the listener
	 * makes handleActivityResult ignore any later result.
	 */
	public void dispose() {
		if (connection_ != null) {
			context_.unbindService(connection_);
			connection_ = null;
		}
		service_ = null;
		purchase_listener_ = null;
	}

	private static int responseCode(Bundle bundle) {
		// Play gives the code as an Integer or a Long; a missing code means OK.
		Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
		// Example: a bundle holding Long 7 gives 7, and a null bundle or one without the key gives
		// 0.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	/** Product details for the skus, or null without a billing service. */
	public Inventory querySkuDetails(String itemType, List<String> skus) throws IabException {
		// Returns null rather than throwing when setup never succeeded, so callers must check for
		// null as well as catch IabException.
		if (service_ == null) {
			return null;
		}
		Inventory inventory = new Inventory();
		addSkuDetails(inventory, itemType, skus);
		return inventory;
	}

	private void addSkuDetails(Inventory inventory, String itemType, List<String> skus) throws IabException {
		// An empty list sends no request and leaves the inventory without details.
		if (skus.isEmpty()) {
			return;
		}
		Bundle query = new Bundle();
		// Copied because the bundle accepts only an ArrayList, whatever List the caller passed.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		try {
			Bundle details = service_.getSkuDetails(API_VERSION, context_.getPackageName(), itemType, query);
			int response = responseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK || !details.containsKey("DETAILS_LIST")) {
				// An OK code without DETAILS_LIST still fails, with IABHELPER_BAD_RESPONSE, so the
				// failure is never reported as code 0.
				throw new IabException(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
						"Error querying prices of items."));
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying prices of items."));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing product details."));
		}
	}

	/** The owned purchases, with product details when asked, or null without a billing service. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (service_ == null) {
			return null;
		}
		Inventory inventory = new Inventory();
		try {
			String continuation = null;
			// Play returns owned purchases in pages. Each response's continuation token is passed
			// to the next request, until a page comes back without one.
			do {
				Bundle owned = service_.getPurchases(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP, continuation);
				int response = responseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(new IabResult(response, "Error querying owned items."));
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists run in parallel: index i of each belongs to the
				// same purchase.
				for (int i = 0; i < data.size(); i++) {
					inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				}
				continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuation != null);
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items."));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data."));
		}
		// Details are fetched once for the owned skus plus any extra skus that are not already
		// owned. Example: owned [a] with moreSkus [a, c] queries [a, c].
		if (querySkuDetails) {
			List<String> skus = inventory.getAllOwnedSkus();
			if (moreSkus != null) {
				for (String sku : moreSkus) {
					if (!skus.contains(sku)) {
						skus.add(sku);
					}
				}
			}
			addSkuDetails(inventory, ITEM_TYPE_INAPP, skus);
		}
		return inventory;
	}

	/**
	 * Every failure here reports straight away through the listener with a null purchase; a
	 * success is reported later, from handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (service_ == null) {
			listener.onIabPurchaseFinished(UNAVAILABLE, null);
			return;
		}
		try {
			Bundle buy = service_.getBuyIntent(API_VERSION, context_.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = responseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent intent = buy.getParcelable("BUY_INTENT");
			// Recorded before the purchase screen starts, so that handleActivityResult can match
			// the screen's result to this request.
			purchase_request_code_ = requestCode;
			purchase_listener_ = listener;
			log("launching buy intent for " + sku);
			// The empty Intent and the zero flags pass no fill-in data; the result returns to the
			// activity under requestCode.
			activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that a stray result with this request code does not reach a listener that
			// has already heard of the failure.
			purchase_listener_ = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/** Reads the buy intent's result; false when the result is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or results that arrive when no purchase is pending, are
		// left to the caller.
		if (requestCode != purchase_request_code_ || purchase_listener_ == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchase_listener_;
		// Cleared before reporting, so each purchase is reported only once even if the same result
		// is delivered again.
		purchase_listener_ = null;

		// Null data is allowed: the code falls back to OK and the JSON and signature fall back to
		// null, which then takes one of the failure branches.
		int response = responseCode(data != null ? data.getExtras() : null);
		String json = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
		String signature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && json != null && signature != null) {
			try {
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(ITEM_TYPE_INAPP, json, signature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
					"Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes the purchase (null: nothing owned) on another thread; the listener hears the result on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The service is read once, on the calling thread, so a disconnect or dispose during the
		// consume does not change which service the worker uses.
		final IInAppBillingService service = service_;
		// A main-looper Handler, so the listener runs on the main thread whichever thread called
		// consumeAsync.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					if (service == null) {
						result = UNAVAILABLE;
					} else if (purchase == null || purchase.getToken().isEmpty()) {
						result = new IabResult(IABHELPER_MISSING_TOKEN, "No purchase token to consume.");
					} else {
						int response = service.consumePurchase(API_VERSION, context_.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed." : "Error consuming.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult consumed = result;
				handler.post(new Runnable() {
					public void run() {
						// The listener gets the same purchase object back, so it can tell which
						// consume finished.
						listener.onConsumeFinished(purchase, consumed);
					}
				});
			}
		}, "app:IabHelper consume").start();
	}
}

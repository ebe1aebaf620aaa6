// Stand-in for the Play Store's billing service. It answers unpaid: nothing is owned
// unless a test's own call to buy() bought it, and no payment is ever taken.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private final Context context;
	// purchase token -> sku of each owned purchase
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	public PlayStoreBillingService(Context context) {
		this.context = context;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> purchases = new ArrayList<String>();
		for (Map.Entry<String, String> purchase : owned.entrySet()) {
			skus.add(purchase.getValue());
			purchases.add(purchaseData(purchase.getValue(), purchase.getKey()));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}

	// Buys sku and gives back what the purchase screen returns with RESULT_OK.
	public synchronized Intent buy(String sku) {
		String token = UUID.randomUUID().toString();
		owned.put(token, sku);
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, token))
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	private static String purchaseData(String sku, String token) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("productId", sku);
		data.put("purchaseToken", token);
		return new JSONObject(data).toString();
	}
}

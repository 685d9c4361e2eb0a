// Stand-in for Google Play's billing service: it answers every request as for a user who does not
// pay, computing each answer from the request. Its purchase screen ends as a cancel.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {

	private final Context mContext;

	public PlayBillingService(Context context)
	{
		mContext = context;
	}

	public static class PurchaseScreen extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			finish();
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			// Each entry holds only productId and type; Play's entries also carry price, title and
			// description.
			details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle bundle = new Bundle();
		if (sku == null || sku.isEmpty())
		{
			bundle.putInt("RESPONSE_CODE", 4);
			return bundle;
		}
		Intent screen = new Intent(mContext, PurchaseScreen.class);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle bundle = new Bundle();
		// Always one empty page, with the continuation token ignored.
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		// Always 8 whatever the token, whereas Play answers from what the user owns.
		return 8;
	}
}

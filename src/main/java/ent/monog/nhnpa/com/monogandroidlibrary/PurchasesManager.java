/*
 * Bridges Unity scripts to the Play Store in-app billing service through static methods, with
 * results sent back as UnityPlayer.UnitySendMessage calls that name a game object and a method.
 * bindService must connect first, because every billing call goes through the static mService and
 * mContext it sets up. getSkuDetails and consumePurchase run on their own threads, while
 * getPurchases and getBuyIntent run on the calling thread. A purchase is a relay: getBuyIntent
 * stores the pending intent, request code and callback names in static fields, then starts
 * PurchasesActivity, which launches the intent and reports the outcome through those fields.
 */
package ent.monog.nhnpa.com.monogandroidlibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchasesManager {

	/**
	 * Compared against the service's RESPONSE_CODE values; code 1 is checked only in
	 * PurchasesActivity, where it picks the cancel callback.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/**
	 * The Unity activity saved by bindService; every service call uses its package name, and
	 * unBindService clears it.
	 */
	private static Context mContext;
	private static IInAppBillingService mService = null;
	/**
	 * Set by getBuyIntent and read later by PurchasesActivity, so only one purchase flow is
	 * tracked at a time and a second getBuyIntent overwrites them.
	 */
	private static int mRequestCode;
	private static PendingIntent mPendingIntent;

	/**
	 * Callback targets are kept statically because the service connection and PurchasesActivity
	 * report results after the calls that set them have returned.
	 */
	private static String mBindServiceCallbackGameObjectName;
	private static String mBindServiceSuccessCallbackFunctionName;
	private static String mGetBuyIntentCallbackGameObjectName;
	private static String mGetBuyIntentSuccessCallbackFunctionName;
	private static String mGetBuyIntentCancelCallbackFunctionName;
	private static String mGetBuyIntentFailCallbackFunctionName;

	/**
	 * One shared instance, because unbindService must get the same connection object that
	 * bindService used.
	 */
	private static ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// mService becomes non-null here, and that is what bindService and unBindService test
			// to decide whether a connection exists.
			mService = IInAppBillingService.Stub.asInterface(service);

			// Success is reported only from here; a bind that fails or never completes sends no
			// callback.
			UnityPlayer.UnitySendMessage(mBindServiceCallbackGameObjectName, mBindServiceSuccessCallbackFunctionName, "");
		}
	};

	/**
	 * Launches the buy intent with startIntentSenderForResult, which needs an Activity to receive
	 * the result, and finishes itself once that result arrives.
	 */
	public static class PurchasesActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Hides the navigation bar in immersive mode while the purchase screen is over the
			// game.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
			getWindow().getDecorView().setSystemUiVisibility(uiOptions);

			try
			{
				// The three zeros apply no flag mask, no flag values and no extra flags; the
				// result comes back to onActivityResult tagged with mRequestCode.
				startIntentSenderForResult(mPendingIntent.getIntentSender(), mRequestCode, new Intent(), 0, 0, 0);
			}
			catch (IntentSender.SendIntentException e)
			{
				e.printStackTrace();

				UnityPlayer.UnitySendMessage(mGetBuyIntentCallbackGameObjectName, mGetBuyIntentFailCallbackFunctionName, "-1");
			}
		}

		/**
		 * The empty override keeps the back key from finishing this activity, so it closes only
		 * through finish in onActivityResult.
		 */
		@Override
		public void onBackPressed()
		{ }

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// A request code other than the one getBuyIntent generated is reported as a failure
			// with "-1".
			if (requestCode == mRequestCode)
			{
				// Obtain the response of from the returned Intent.
				int responseCode = data.getIntExtra("RESPONSE_CODE", -1);

				// Obtain the purchase data of from the returned Intent.
				String data_INAPP_PURCHASE_DATA = data.getStringExtra("INAPP_PURCHASE_DATA");

				// Obtain the signature of the INAPP_PURCHASE_DATA array string returned by In-app Billing API.
				String data_INAPP_DATA_SIGNATURE = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// Success needs both the activity result and the billing response to be OK. For
				// example, RESULT_OK with RESPONSE_CODE 1 goes to the cancel callback, and a
				// missing RESPONSE_CODE reads as -1 and goes to fail.
				if (resultCode == RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
				{
					// Unity receives one JSON object holding the raw purchase data string and its
					// signature under their intent extra names.
					Map<String, Object> map = new HashMap<>();
					map.put("INAPP_PURCHASE_DATA", data_INAPP_PURCHASE_DATA);
					map.put("INAPP_DATA_SIGNATURE", data_INAPP_DATA_SIGNATURE);

					JSONObject json = new JSONObject(map);
					String strJson = json.toString();

					UnityPlayer.UnitySendMessage(mGetBuyIntentCallbackGameObjectName, mGetBuyIntentSuccessCallbackFunctionName, strJson);
				}
				else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)
				{
					UnityPlayer.UnitySendMessage(mGetBuyIntentCallbackGameObjectName, mGetBuyIntentCancelCallbackFunctionName, String.valueOf(responseCode));
				}
				else
				{
					UnityPlayer.UnitySendMessage(mGetBuyIntentCallbackGameObjectName, mGetBuyIntentFailCallbackFunctionName, String.valueOf(responseCode));
				}
			}
			else
			{
				UnityPlayer.UnitySendMessage(mGetBuyIntentCallbackGameObjectName, mGetBuyIntentFailCallbackFunctionName, "-1");
			}

			// Finishing on every path returns control to the Unity activity whatever the outcome.
			finish();
		}
	}

	/**
	 * Callback names are saved before binding because onServiceConnected reads them later; if a
	 * connection already exists, the success callback fires at once without rebinding.
	 */
	public static void bindService(String gameObjectName, String successCallbackFunctionName)
	{
		mBindServiceCallbackGameObjectName = gameObjectName;
		mBindServiceSuccessCallbackFunctionName = successCallbackFunctionName;

		if (mService != null)
		{
			UnityPlayer.UnitySendMessage(mBindServiceCallbackGameObjectName, mBindServiceSuccessCallbackFunctionName, "");
		}
		else
		{
			mContext = UnityPlayer.currentActivity;

			// Setting the package limits the intent to the Play Store's billing service.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");

			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Acts only when connected, and clears mService itself because onServiceDisconnected is not
	 * called for an unbind the app requests.
	 */
	public static void unBindService()
	{
		if (mService != null)
		{
			mContext.unbindService(mServiceConn);

			mService = null;
			mContext = null;
		}
	}

	/**
	 * Returns the service's code for billing API version 3 and item type inapp, or -1 when the
	 * remote call throws.
	 */
	public static int getIsBillingSupportedResponse()
	{
		int response = -1;

		try
		{
			// Check to see if in-app billing v3 is supported.
			// If it is supported, the response code is 0 (BILLING_RESPONSE_RESULT_OK).
			// For information about response errors, see getBuyIntent:Bundle.getInt("RESPONSE_CODE").
			response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
		}
		catch (RemoteException e)
		{ }

		return response;
	}

	public static void getSkuDetails(String[] skuIdArray, String gameObjectName, String successCallbackFunctionName, String failCallbackFunctionName)
	{
		// Copies the array into an ArrayList because the query Bundle takes a string ArrayList
		// under ITEM_ID_LIST.
		ArrayList<String> skuIdList = new ArrayList<>(Arrays.asList(skuIdArray));

		// The query runs on a new thread and answers through UnitySendMessage, so this method
		// returns before any callback.
		Thread thread = new Thread(new Runnable()
		{
			private String gameObjectName;
			private String successCallbackFunctionName;
			private String failCallbackFunctionName;
			private ArrayList<String> skuIdList;

			// Stores the arguments in the anonymous Runnable's fields and returns it, so it can be
			// passed straight to the Thread constructor.
			public Runnable setData(ArrayList<String> skuIdList, String gameObjectName, String successCallbackFunctionName, String failCallbackFunctionName)
			{
				this.gameObjectName = gameObjectName;
				this.successCallbackFunctionName = successCallbackFunctionName;
				this.failCallbackFunctionName = failCallbackFunctionName;
				this.skuIdList = skuIdList;

				return this;
			}

			@Override
			public void run()
			{
				try
				{
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuIdList);

					Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
					int response = skuDetails.getInt("RESPONSE_CODE");

					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						// DETAILS_LIST holds one string per item, and the strings are sent as a
						// JSON array under the same key.
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

						Map<String, Object> map = new HashMap<>();
						map.put("DETAILS_LIST", responseList);

						JSONObject json = new JSONObject(map);

						String strJson = json.toString();

						Log.i("Unity", "packageName=" + mContext.getPackageName());
						Log.i("Unity", strJson);
						for (String skuId : skuIdList)
						{
							Log.i("Unity", skuId);
						}

						UnityPlayer.UnitySendMessage(gameObjectName, successCallbackFunctionName, strJson);
					}
				}
				catch (RemoteException e)
				{
					UnityPlayer.UnitySendMessage(this.gameObjectName, failCallbackFunctionName, "-1");
				}
			}
		}.setData(skuIdList, gameObjectName, successCallbackFunctionName, failCallbackFunctionName));

		thread.start();
	}

	/**
	 * All callback names are saved statically first, because PurchasesActivity delivers the final
	 * outcome after this method returns; only errors from the service call itself are reported
	 * here.
	 */
	public static void getBuyIntent(String sku, String developerPayload, String gameObjectName, String successCallbackFunctionName, String cancelCallbackFunctionName, String failCallbackFunctionName)
	{
		mGetBuyIntentCallbackGameObjectName = gameObjectName;
		mGetBuyIntentSuccessCallbackFunctionName = successCallbackFunctionName;
		mGetBuyIntentCancelCallbackFunctionName = cancelCallbackFunctionName;
		mGetBuyIntentFailCallbackFunctionName = failCallbackFunctionName;

		try
		{
			Bundle bundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", developerPayload);
			int response = bundle.getInt("RESPONSE_CODE");

			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				mPendingIntent = bundle.getParcelable("BUY_INTENT");
				// Math.random lies in [0,1), so the code ranges from 0 to 9999; for example,
				// 0.42317 gives 4231.
				mRequestCode = (int) (Math.random()*10000);

				// Starts the relay activity from the stored context; the buy intent itself is
				// launched inside PurchasesActivity.onCreate.
				Intent intent = new Intent(mContext, PurchasesActivity.class);
				intent.setAction(Intent.ACTION_MAIN);

				mContext.startActivity(intent);
			}
			else
			{
				UnityPlayer.UnitySendMessage(gameObjectName, failCallbackFunctionName, String.valueOf(response));
			}

		}
		catch (RemoteException e)
		{
			e.printStackTrace();

			UnityPlayer.UnitySendMessage(gameObjectName, failCallbackFunctionName, "-1");
		}
	}

	/**
	 * Consumption runs on a new thread. It reports success with an empty message, or failure with
	 * the response code, or -1 if the remote call throws.
	 */
	public static void consumePurchase(String token, String gameObjectName, String successCallbackFunctionName, String failCallbackFunctionName)
	{
		Thread thread = new Thread(new Runnable()
		{
			private String token;
			private String gameObjectName;
			private String successCallbackFunctionName;
			private String failCallbackFunctionName;

			public Runnable setData(String token, String gameObjectName, String successCallbackFunctionName, String failCallbackFunctionName)
			{
				this.token = token;
				this.gameObjectName = gameObjectName;
				this.successCallbackFunctionName = successCallbackFunctionName;
				this.failCallbackFunctionName = failCallbackFunctionName;

				return this;
			}

			@Override
			public void run()
			{
				try
				{
					int response = mService.consumePurchase(3, mContext.getPackageName(), token);

					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						UnityPlayer.UnitySendMessage(gameObjectName, successCallbackFunctionName, "");
					}
					else
					{
						UnityPlayer.UnitySendMessage(gameObjectName, failCallbackFunctionName, String.valueOf(response));
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();

					UnityPlayer.UnitySendMessage(gameObjectName, failCallbackFunctionName, "-1");
				}
			}
		}.setData(token, gameObjectName, successCallbackFunctionName, failCallbackFunctionName));

		thread.start();
	}

	/**
	 * Collects all owned inapp purchases across pages, then sends the three lists as one JSON
	 * object on the calling thread.
	 */
	public static void getPurchases(String gameObjectName, String successCallbackFunctionName, String failCallbackFunctionName)
	{
		try
		{
			String continuationToken = null;

			ArrayList<String> INAPP_PURCHASE_ITEM_LIST = new ArrayList<>();
			ArrayList<String> INAPP_PURCHASE_DATA_LIST = new ArrayList<>();
			ArrayList<String> INAPP_DATA_SIGNATURE_LIST = new ArrayList<>();

			// Pages by continuation token. The first call passes null, each OK page may return a
			// token for the next, and the loop ends when none comes back.
			do
			{
				Bundle bundle = mService.getPurchases(3, mContext.getPackageName(), "inapp", continuationToken);
				int response = bundle.getInt("RESPONSE_CODE");

				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					INAPP_PURCHASE_ITEM_LIST.addAll(bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
					INAPP_PURCHASE_DATA_LIST.addAll(bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
					INAPP_DATA_SIGNATURE_LIST.addAll(bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));

					continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
				}
				else
				{
					// Any non-OK page aborts the whole query, and items gathered from earlier
					// pages are not sent.
					UnityPlayer.UnitySendMessage(gameObjectName, failCallbackFunctionName, String.valueOf(response));
					return;
				}
			}
			while (continuationToken != null);

			Map<String, Object> map = new HashMap<>();
			// The JSON keys match the Bundle keys the lists were read from.
			map.put("INAPP_PURCHASE_ITEM_LIST", INAPP_PURCHASE_ITEM_LIST);
			map.put("INAPP_PURCHASE_DATA_LIST", INAPP_PURCHASE_DATA_LIST);
			map.put("INAPP_DATA_SIGNATURE_LIST", INAPP_DATA_SIGNATURE_LIST);

			JSONObject json = new JSONObject(map);

			String strJson = json.toString();

			UnityPlayer.UnitySendMessage(gameObjectName, successCallbackFunctionName, strJson);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();

			UnityPlayer.UnitySendMessage(gameObjectName, failCallbackFunctionName, "-1");
		}
	}

}

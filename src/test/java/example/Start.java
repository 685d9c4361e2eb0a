// The start: plays the plug-in's hosts under Robolectric. As Unity, it calls PurchasesManager as a
// game's scripts would and waits for each message, which UnityPlayer prints; as Android, it joins
// the bind intent to the billing stand-in and opens the purchase screens; as the attribution SDK,
// it hands deep links to AppsFlyerLib$3 (com.appsflyer.DeepLinkHost). Input: see README.md.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingService;
import com.appsflyer.DeepLinkHost;
import com.unity3d.player.UnityPlayer;

import ent.monog.nhnpa.com.monogandroidlibrary.PurchasesManager;
import ent.monog.nhnpa.com.monogandroidlibrary.PurchasesManager.PurchasesActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args)
	{
		// Robolectric loads this class afresh, so the input goes over as a property.
		System.setProperty("start.input", String.join("\n", args));
		// Runs only the run test, under this class's Robolectric runner, prints each failure's
		// trace, and exits 0 on success or 1 otherwise.
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException
	{
		join(new PlayBillingService(app()));
		DeepLinkHost.register();

		// One command per line; empty input gives one empty line, which falls to unknown command.
		for (String line : System.getProperty("start.input").split("\n"))
		{
			// The limit -1 keeps trailing empty fields, so buy,gem_10, passes an empty payload
			// instead of leaving f[2] out of range.
			String[] f = line.split(",", -1);
			// Commands ending in break expect exactly one message, which is awaited below; those
			// ending in continue are not awaited.
			switch (f[0])
			{
				case "bind":
					PurchasesManager.bindService("Shop", "OnBound");
					break;
				case "unbind":
					PurchasesManager.unBindService();
					continue;
				case "supported":
					System.out.println("billing supported: " + PurchasesManager.getIsBillingSupportedResponse());
					continue;
				case "details":
					// Each field after the command is a sku, so a bare details line asks for none.
					PurchasesManager.getSkuDetails(Arrays.copyOfRange(f, 1, f.length), "Shop", "OnDetails", "OnDetailsFailed");
					break;
				case "buy":
					PurchasesManager.getBuyIntent(f[1], f[2], "Shop", "OnBought", "OnBuyCanceled", "OnBuyFailed");
					// open gives null when no activity was started, as after a failed
					// getBuyIntent, and then only the failure message is awaited.
					PurchasesActivity activity = open();
					if (activity != null)
					{
						screen(activity);
					}
					break;
				case "consume":
					PurchasesManager.consumePurchase(f[1], "Shop", "OnConsumed", "OnConsumeFailed");
					break;
				case "purchases":
					PurchasesManager.getPurchases("Shop", "OnPurchases", "OnPurchasesFailed");
					break;
				case "deeplink":
					Map<String, String> data = new HashMap<>();
					for (int i = 2; i < f.length; i++)
					{
						// Each field after the link is key=value, split at the first =, so a=b=c
						// gives key a and value b=c.
						String[] pair = f[i].split("=", 2);
						data.put(pair[0], pair[1]);
					}
					DeepLinkHost.resolve(app(), f[1], data, null);
					continue;
				case "deeplink-fail":
					DeepLinkHost.resolve(app(), f[1], null, f[2]);
					continue;
				default:
					System.out.println("unknown command: " + line);
					continue;
			}
			// Waits up to ten seconds for the expected message; any further messages stay queued
			// and are read by later commands' waits.
			if (next() == null)
			{
				System.out.println("no message from " + line);
			}
		}
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	// Unity's activity becomes the plug-in's current one; the billing bind intent reaches the service.
	public static void join(IInAppBillingService.Stub service)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric binds this intent to the given service in process, so PurchasesManager's
		// bindService reaches it without an installed billing app.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "billing"), service);
		UnityPlayer.messages.clear();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
	}

	// Delivers what is due on the main thread; then the next message, or null after a while.
	public static String next() throws InterruptedException
	{
		// Idling first runs posted main-thread work such as connection callbacks; messages sent
		// from other threads are caught by the timed poll.
		shadowOf(Looper.getMainLooper()).idle();
		return UnityPlayer.messages.poll(10, TimeUnit.SECONDS);
	}

	// Starts the purchase screen that the plug-in asked for, if any.
	public static PurchasesActivity open()
	{
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(PurchasesActivity.class, intent).create().get();
	}

	// Opens the service's screen, which the purchase screen's request started, and hands its result back.
	public static void screen(PurchasesActivity activity)
	{
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// Takes the next started activity as the service's screen and creates it, so its onCreate
		// sets the result and finishes before the result is read.
		Activity screen = Robolectric.buildActivity(PlayBillingService.PurchaseScreen.class, shadowOf(app()).getNextStartedActivity()).create().get();
		// Passes back the request code the purchase screen used, so PurchasesActivity accepts the
		// result as its own.
		activity.onActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}
}

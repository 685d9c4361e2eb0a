/*
 * Exercises PurchasesManager's static calls against in-process billing services under Robolectric,
 * and reads each answer as the UnitySendMessage line it produces. bind joins a service to the
 * billing intent through Start.join and waits for OnBound; every test starts with it, and the
 * @After unbind ends the connection so that the next test binds afresh. PlayBillingService answers
 * as for a user who does not pay, PaidService changes only consuming and owned purchases, and
 * FailingService throws from every call. Purchases run through Start.open, which builds the
 * PurchasesActivity that PurchasesManager started, and through that activity's onActivityResult.
 */
package ent.monog.nhnpa.com.monogandroidlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import ent.monog.nhnpa.com.monogandroidlibrary.PurchasesManager.PurchasesActivity;

import example.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasesManagerTest {

	// The stand-in, set to paid by the tests: it consumes, and owns purchases over two pages.
	static class PaidService extends PlayBillingService
	{
		/**
		 * Response code of the second page of purchases; it is zero by default, so both pages
		 * succeed until a test sets it.
		 */
		int secondPageCode;

		PaidService()
		{
			super(Start.app());
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return 0;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle bundle = new Bundle();
			// A null token asks for page 1, which answers with token page-2; asking with page-2
			// gives page 2 and no token, so the paging ends there.
			String page = continuationToken == null ? "1" : "2";
			bundle.putInt("RESPONSE_CODE", continuationToken == null ? 0 : secondPageCode);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("sku-" + page)));
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of("data-" + page)));
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("signature-" + page)));
			bundle.putString("INAPP_CONTINUATION_TOKEN", continuationToken == null ? "page-2" : null);
			return bundle;
		}
	}

	static class FailingService extends IInAppBillingService.Stub
	{
		public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
		{ throw new RemoteException(); }

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
		{ throw new RemoteException(); }

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
		{ throw new RemoteException(); }

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
		{ throw new RemoteException(); }

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
		{ throw new RemoteException(); }
	}

	private static void bind(IInAppBillingService.Stub service) throws InterruptedException
	{
		Start.join(service);
		PurchasesManager.bindService("Shop", "OnBound");
		// The test requires that no message comes before Start.next idles the main looper, so a
		// first bind answers only once the connection is delivered.
		assertNull(UnityPlayer.messages.poll());
		assertEquals("Shop.OnBound()", Start.next());
	}

	private static void bind() throws InterruptedException
	{
		bind(new PlayBillingService(Start.app()));
	}

	private static void buy(String sku)
	{
		PurchasesManager.getBuyIntent(sku, "payload", "Shop", "OnBought", "OnCanceled", "OnFailed");
	}

	@After
	public void unbind()
	{
		PurchasesManager.unBindService();
	}

	@Test
	public void bindAnswersOnConnectionAtOnceWhileBoundAndAnewAfterUnbind() throws InterruptedException
	{
		bind();
		// Already bound, the answer comes at once, without idling the looper, as the plain poll
		// shows.
		PurchasesManager.bindService("Menu", "OnReady");
		assertEquals("Menu.OnReady()", UnityPlayer.messages.poll());

		PurchasesManager.unBindService();
		// Two bindService calls yet one unbound connection: the bind made while bound must not
		// open a second one.
		assertEquals(1, shadowOf(Start.app()).getUnboundServiceConnections().size());
		bind();
	}

	@Test
	public void billingSupported() throws InterruptedException
	{
		bind();
		// PlayBillingService answers 0 only for API version 3.
		assertEquals(0, PurchasesManager.getIsBillingSupportedResponse());
	}

	@Test
	public void skuDetails() throws InterruptedException
	{
		bind();
		PurchasesManager.getSkuDetails(new String[] {"gem_10"}, "Shop", "OnDetails", "OnFailed");
		// Each details entry is itself a JSON string, so its quotes are escaped once more inside
		// the message's JSON.
		assertEquals("Shop.OnDetails({\"DETAILS_LIST\":[\"{\\\"productId\\\":\\\"gem_10\\\",\\\"type\\\":\\\"inapp\\\"}\"]})", Start.next());
	}

	@Test
	public void purchaseEndsAsTheServiceScreenEnds() throws InterruptedException
	{
		bind();
		buy("gem_10");
		PurchasesActivity activity = Start.open();
		// PlayBillingService's screen ends cancelled with code 1; the test expects that code in
		// the cancel callback and the purchase screen finishing.
		Start.screen(activity);
		assertEquals("Shop.OnCanceled(1)", Start.next());
		assertTrue(activity.isFinishing());

		// A non-zero code from getBuyIntent goes to fail, and no screen opens.
		buy("");
		assertEquals("Shop.OnFailed(4)", Start.next());
		assertNull(Start.open());
	}

	@Test
	public void purchaseResultsGoToTheirCallbacks() throws InterruptedException
	{
		bind();
		// A paid result carries code 0 and the data and signature extras, which OnBought receives
		// as a JSON object.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "data").putExtra("INAPP_DATA_SIGNATURE", "signature");
		assertResult(0, Activity.RESULT_OK, paid, "Shop.OnBought({\"INAPP_PURCHASE_DATA\":\"data\",\"INAPP_DATA_SIGNATURE\":\"signature\"})");
		// Unlike the cancel above, which carried code 1 and reached OnCanceled, a cancelled result
		// with code 0 goes to OnFailed.
		assertResult(0, Activity.RESULT_CANCELED, paid, "Shop.OnFailed(0)");
		assertResult(0, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7), "Shop.OnFailed(7)");
		// A request code other than the one PurchasesActivity used fails with -1, whatever the
		// data.
		assertResult(1, Activity.RESULT_OK, paid, "Shop.OnFailed(-1)");
	}

	private static void assertResult(int requestCodeOffset, int resultCode, Intent data, String message) throws InterruptedException
	{
		buy("gem_10");
		PurchasesActivity activity = Start.open();
		// The test answers for the service's screen, which is left unopened.
		shadowOf(Start.app()).getNextStartedActivity();
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode + requestCodeOffset, resultCode, data);
		assertEquals(message, Start.next());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void consume() throws InterruptedException
	{
		bind();
		PurchasesManager.consumePurchase("token-1", "Shop", "OnConsumed", "OnFailed");
		// PlayBillingService always answers 8 to a consume, which reaches the fail callback.
		assertEquals("Shop.OnFailed(8)", Start.next());

		PurchasesManager.unBindService();
		// Unbinding first makes this bind connect anew to PaidService, since a bind made while
		// bound only answers at once.
		bind(new PaidService());
		PurchasesManager.consumePurchase("token-1", "Shop", "OnConsumed", "OnFailed");
		assertEquals("Shop.OnConsumed()", Start.next());
	}

	@Test
	public void ownedPurchasesJoinPagesUntilOneFails() throws InterruptedException
	{
		bind();
		PurchasesManager.getPurchases("Shop", "OnPurchases", "OnFailed");
		assertEquals("Shop.OnPurchases({\"INAPP_PURCHASE_ITEM_LIST\":[],\"INAPP_PURCHASE_DATA_LIST\":[],\"INAPP_DATA_SIGNATURE_LIST\":[]})", Start.next());

		PurchasesManager.unBindService();
		PaidService service = new PaidService();
		bind(service);
		PurchasesManager.getPurchases("Shop", "OnPurchases", "OnFailed");
		assertEquals("Shop.OnPurchases({\"INAPP_PURCHASE_ITEM_LIST\":[\"sku-1\",\"sku-2\"],\"INAPP_PURCHASE_DATA_LIST\":[\"data-1\",\"data-2\"],"
				+ "\"INAPP_DATA_SIGNATURE_LIST\":[\"signature-1\",\"signature-2\"]})", Start.next());

		service.secondPageCode = 6;
		PurchasesManager.getPurchases("Shop", "OnPurchases", "OnFailed");
		// When the second page fails, the first page's results are dropped and only the fail
		// callback gets the second page's code.
		assertEquals("Shop.OnFailed(6)", Start.next());
		assertNull(UnityPlayer.messages.poll());
	}

	@Test
	public void remoteFailuresGiveMinusOne() throws InterruptedException
	{
		bind(new FailingService());
		// getIsBillingSupportedResponse returns the code directly, so the failure shows as -1
		// rather than as a message.
		assertEquals(-1, PurchasesManager.getIsBillingSupportedResponse());
		PurchasesManager.getSkuDetails(new String[] {"gem_10"}, "Shop", "OnDetails", "OnFailed");
		assertEquals("Shop.OnFailed(-1)", Start.next());
		buy("gem_10");
		assertEquals("Shop.OnFailed(-1)", Start.next());
		PurchasesManager.consumePurchase("token-1", "Shop", "OnConsumed", "OnFailed");
		assertEquals("Shop.OnFailed(-1)", Start.next());
		PurchasesManager.getPurchases("Shop", "OnPurchases", "OnFailed");
		assertEquals("Shop.OnFailed(-1)", Start.next());
	}
}

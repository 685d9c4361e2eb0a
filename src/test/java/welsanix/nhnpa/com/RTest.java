/*
 * Checks under Robolectric that ids from both the welsanix.nhnpa.com and the
 * welsanix.monog.nhnpa.com R classes resolve to resources named in the welsanix.nhnpa.com package,
 * and that both app icons load as drawables.
 */
package welsanix.nhnpa.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {

	@Test
	public void eachIdResolvesToItsResource()
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// Both app_name ids must give the same resource name, so the second R class has to carry
		// the first package's ids.
		int[] ids = {R.string.app_name, welsanix.monog.nhnpa.com.R.string.app_name, R.drawable.app_icon, R.drawable.app_icon_round,
				R.style.BaseUnityTheme, R.style.UnityThemeSelector, R.style.UnityThemeSelector_Translucent};
		String[] names = {"string/app_name", "string/app_name", "drawable/app_icon", "drawable/app_icon_round",
				"style/BaseUnityTheme", "style/UnityThemeSelector", "style/UnityThemeSelector_Translucent"};
		for (int i = 0; i < ids.length; i++)
		{
			assertEquals("welsanix.nhnpa.com:" + names[i], resources.getResourceName(ids[i]));
		}
		assertNotNull(resources.getDrawable(R.drawable.app_icon, null));
		assertNotNull(resources.getDrawable(R.drawable.app_icon_round, null));
	}
}

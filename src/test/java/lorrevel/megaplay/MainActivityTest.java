/*
 * Checks with Robolectric that MainActivity, started without TestServer so no server or login
 * settings are stored, shows its splash view and puts some non-empty text into the boot status
 * view.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lorrevel.megatv.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsSplashWithStatus() {
		// setup() takes the activity through create, start and resume, so the layout exists and
		// the boot has begun before the checks run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
		// the boot goes on at once; without a server it stops at its first request, and says so
		assertEquals(true, ((TextView) activity.findViewById(R.id.txtBootStatus)).getText().length() > 0);
	}
}

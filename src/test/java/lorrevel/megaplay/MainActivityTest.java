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
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
		assertEquals(activity.getString(R.string.boot_starting),
				((TextView) activity.findViewById(R.id.txtBootStatus)).getText().toString());
	}
}

/*
 * Runs the whole program once for inspection rather than for asserts. The screen qualifiers and
 * touch mode are set before the activity is built, so that its resources and focus behaviour match
 * the chosen screen. After the boot status is reached, the main looper is advanced in short steps
 * while real time passes, so that results from background threads can arrive. Then the optional
 * play and menu steps run. The server is stopped before the visible texts are dumped and the decor
 * view is drawn to a PNG file.
 */
package lorrevel.megaplay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import lorrevel.corelib.content.KeyValue;
import lorrevel.megatv.R;
import stubs.BackendServer;

/**
 * The program's start under Robolectric, the host here (README): starts the stand-in server
 * (stubs/server) with the app pointed at it, starts MainActivity, lets the boot run to its end,
 * prints the texts that the screen shows and writes target/screen.png. Run with -Dtest=AppStart;
 * the screen is a TV's, or a touch screen's with -Dscreen=touch; with -Dstart.play=true it then
 * plays the first channel of the home's list. -Dstart.idle=s lets s seconds of the app's time pass
 * after the boot (the server's events come 60 to 90 s after it); -Dstart.menu=key then picks that
 * option of the menu (vod: movies and series; account: the account panel).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppStart {
	@Test
	public void start() throws Exception {
		boolean touch = "touch".equals(System.getProperty("screen"));
		// The "+" adds to the class-level qualifiers, so the screen stays 960 by 540 dp in
		// landscape.
		RuntimeEnvironment.setQualifiers(touch ? "+finger" : "+television-notouch");
		// Touch mode must match the qualifier, or focus would not behave as it does on that kind
		// of device.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(touch);
		BackendServer server = TestServer.start(RuntimeEnvironment.getApplication(), "demo");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView status = activity.findViewById(R.id.txtBootStatus);
		TestServer.waitFor(() -> status.getText().toString().endsWith("movies and series"));
		// then the home's images, which come after its rows
		ShadowLooper.idleMainLooper(Long.getLong("start.idle", 0), TimeUnit.SECONDS);
		// Each round advances the looper clock by 100 ms and then sleeps 50 ms of real time, so
		// that background threads can post their results. 20 rounds give about 2 s of app time.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		if (Boolean.getBoolean("start.play")) {
			// a click on the first channel of the list, until its controls show the next programme
			ListView channels = activity.findViewById(R.id.streamList);
			// Child 0 is the first visible row, which is position 0 because the list has not been
			// scrolled.
			channels.performItemClick(channels.getChildAt(0), 0, 0);
			// The media_next view may not exist until the player controls are inflated, so it is
			// checked for null first.
			TestServer.waitFor(() -> activity.findViewById(R.id.media_next) != null
					&& ((TextView) activity.findViewById(R.id.media_next)).getText().length() > 0);
			ShadowLooper.idleMainLooper();
		}
		String option = System.getProperty("start.menu");
		if (option != null) {
			activity.findViewById(R.id.btnMenu).performClick();
			ListView options = activity.findViewById(R.id.lstDialogList);
			// Waits until the options list shows and has no running animation before clicking an
			// option.
			TestServer.waitFor(() -> options.isShown() && options.getAnimation() == null);
			for (int i = 0; i < options.getCount(); i++)
				if (((KeyValue) options.getItemAtPosition(i)).getKey().equals(option))
					options.performItemClick(null, i, 0);
			// then the screen's rows and their images
			for (int i = 0; i < 20; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(50);
			}
		}
		// Everything on screen is already loaded, so stopping the server does not change the
		// capture.
		server.stop();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The decor view has a nonzero size here only because setup() has already laid it out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth-first in child order. Any view that is not VISIBLE is skipped
	 * together with its whole subtree, and only non-empty texts are printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}

/*
 * Shows a question dialog and a custom dialog on a freshly built MainActivity and clicks one of
 * their buttons. The shared callback appends its hook names to calls, so the final string records
 * which hooks ran and in what order: the chosen hook, then onFinish.
 */
package lorrevel.corelib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lorrevel.corelib.ActionCallback;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

/** The answer a user gives in a dialog reaches the hook of the same name, and only that one. */
@RunWith(RobolectricTestRunner.class)
public class ModalDialogsTest {
	/**
	 * JUnit creates a new instance for every test, so calls starts empty each time.
	 */
	private final StringBuilder calls = new StringBuilder();
	private final ActionCallback callback = new ActionCallback() {
		@Override
		public void onPositive() {
			calls.append("positive ");
		}

		@Override
		public void onNegative() {
			calls.append("negative ");
		}

		@Override
		public void onFinish() {
			calls.append("finish");
		}
	};

	private void answer(MainActivity activity, int button) {
		// Idling before the click lets the dialog's posted work run, so its buttons exist. Idling
		// after the click lets the callbacks run before the assert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void okReachesOnPositive() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ModalDialogs.showQuestion(activity, "Remove?", "Yes", "No", callback);
		answer(activity, R.id.btnDialogActionPositive);
		assertEquals("positive finish", calls.toString());
	}

	@Test
	public void cancelReachesOnNegative() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The custom dialog's buttons have their own ids, so Cancel is clicked through
		// btnDialogCustomNegative rather than the question dialog's ids.
		ModalDialogs.showCustom(activity, R.layout.listitem_options, null, null, "OK", "Cancel", callback, null);
		answer(activity, R.id.btnDialogCustomNegative);
		assertEquals("negative finish", calls.toString());
	}
}

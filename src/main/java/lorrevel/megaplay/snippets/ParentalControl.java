/*
 * Holds the parental code and the locked channel ids, keeps them in the private "parental" shared
 * preferences, and gates actions behind a code dialog. A channel counts as locked when its id is
 * in serverLocked, which setServerLocked fills and saveSettings does not write, or in localLocked,
 * which the user sets and which is saved as a JSON array. The code 0000 turns protection off, so
 * the guards pass straight through; otherwise verifyCode shows the dialog and calls onPositive or
 * onNegative. Changing the code runs verification, then a new-code prompt, then
 * CodeConfirmListener for the repeat, which stores the code through setCode.
 */
package lorrevel.megaplay.snippets;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.FontUtils;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.Toasts;
import lorrevel.corelib.content.KeyValue;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.corelib.dialogs.OptionItem;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.content.Categories;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.Channel;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megatv.R;

public class ParentalControl extends BasePanel {

	private static final String PREF_KEY_CODE = "code";
	/**
	 * Together with CURRENT_CONFIG_VERSION, a hide setting stored before version 2 is reset to
	 * false on load.
	 */
	private static final String PREF_KEY_HIDE_LOCKED = "hideLockedChannelsv2";
	private static final String PREF_KEY_LOCKED = "locked";
	private static final String PREF_KEY_CONFIG_VERSION = "configVersion";
	private static final int CODE_LENGTH = 4;
	/**
	 * A code equal to this turns protection off: isCodeEnabled returns false and changing the code
	 * skips verification.
	 */
	static final String DISABLED_CODE = "0000";
	private static final String DEFAULT_CODE = "1234";
	private static final int CURRENT_CONFIG_VERSION = 2;

	final Set<String> localLocked = new HashSet<String>();
	/**
	 * Filled only by setServerLocked and never cleared or saved, so it lasts for this instance.
	 */
	final Set<String> serverLocked = new HashSet<String>();
	ActionCallback changeListener;
	boolean hideLocked = false;
	/**
	 * Set by allowNextChange. The next guardChannelChange always leaves it false, so exactly one
	 * change passes unchecked.
	 */
	private boolean skipNextCheck;
	String code = DEFAULT_CODE;

	public ParentalControl(MainActivity activity,ActionCallback changeListener) {
		super(activity);
		this.changeListener = changeListener;
		loadPreferences();
	}

	/**
	 * Missing keys keep the in-memory defaults. A locked list that fails to parse leaves only the
	 * ids read before the failure. Below version 1, a disabled code is replaced by 1234; below
	 * version 2, hideLocked is reset. saveSettings stamps version 2, so on a first run, with
	 * version 0, both blocks run once and save 1234 with hideLocked false.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getPreferences();

		code = prefs.getString(PREF_KEY_CODE, code);
		hideLocked = prefs.getBoolean(PREF_KEY_HIDE_LOCKED, hideLocked);

		localLocked.clear();
		String locked = prefs.getString(PREF_KEY_LOCKED, null);
		if (locked != null) {
			try {
				JSONArray lockedList = new JSONArray(locked);
				for(int i=0; i<lockedList.length(); i++) {
					localLocked.add(lockedList.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int configVersion = prefs.getInt(PREF_KEY_CONFIG_VERSION,0);
		if (configVersion < 1) {
			if (!isCodeEnabled()) code = DEFAULT_CODE;
			saveSettings();
		}

		if (configVersion < 2) {
			hideLocked = false;
			saveSettings();
		}
	}

	/**
	 * With protection off, no verification is asked; otherwise the current code must be entered
	 * first.
	 */
	private void changeCode() {
		ActionCallback onVerified = new ActionCallback() {
			@Override
			public void onPositive() {
				promptNewCode();
			}
		};

		if (code.equals(DISABLED_CODE))
			promptNewCode();
		else
			verifyCode(onVerified);
	}

	/**
	 * The first entry becomes the expected value that the repeat dialog compares against.
	 */
	final void confirmNewCode(String newCode) {
		CodeConfirmListener confirmListener = new CodeConfirmListener(this, newCode);
		String title = getString(R.string.parental_code_repeat);
		showCodeDialog(title, confirmListener);
	}

	/**
	 * Only the length is checked; a wrong length shows the error and reopens this prompt. When a
	 * code is set, the title adds the disable hint, and {n} becomes 4.
	 */
	private void promptNewCode() {
		ResultCallback<String> codeListener = new ResultCallback<String>() {
			@Override
			public void onResult(String code) {
				String errorMsg = validateNewCode(code);
				if (errorMsg != null)
					ModalDialogs.showMessageWithCallback(activity, errorMsg, new ActionCallback() {
						@Override
						public void onPositive() {
							promptNewCode();
						}
					});
				else
					confirmNewCode(code);
			}
		};

		boolean hasCode = !code.equals(DISABLED_CODE);
		String title = getString(
				hasCode ? R.string.parental_code_the_new : R.string.parental_code_a_new);
		if (hasCode)
			title += "\n" + getString(R.string.parental_code_disable);
		title = title.replace("{n}", String.valueOf(CODE_LENGTH));
		showCodeDialog(title, codeListener);
	}

	/**
	 * Shows the parental_code layout. initCallback sets the font, the title and the focus order
	 * from the code field to the buttons, and showCallback clears and focuses the field. OK reads
	 * the field through activity.findViewById and passes the raw text on; Cancel calls the
	 * listener's onStart, which the listeners here treat as cancel.
	 */
	private void showCodeDialog(final String title, final ResultCallback<String> codeListener) {
		ResultCallback<View> showCallback = new ResultCallback<View>() {
			@Override
			public void onResult(View view) {
				try {
					view.clearAnimation();
					view.setVisibility(View.VISIBLE);
					TextView txtCode = view.findViewById(R.id.txtParentalCode);
					txtCode.setText("");
					txtCode.requestFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		ResultCallback<View> initCallback = new ResultCallback<View>() {
			@Override
			public void onResult(View view) {
				FontUtils.setFontRecursive(view, "pt-sans/PTSans-Regular.ttf");
				TextView txtTitle = view.findViewById(R.id.txtParentalCodeInfo);
				txtTitle.setText(title);

				EditText txtCode = view.findViewById(R.id.txtParentalCode);
				txtCode.setNextFocusDownId(R.id.btnDialogCustomPositive);
				txtCode.setNextFocusUpId(R.id.btnDialogCustomNegative);
				txtCode.setNextFocusRightId(R.id.btnDialogCustomNegative);
				txtCode.setNextFocusLeftId(R.id.btnDialogCustomPositive);
			}
		};

		ActionCallback dialogCallback = new ActionCallback() {
			@Override
			public void onPositive() {
				TextView txtCode = activity.findViewById(R.id.txtParentalCode);
				codeListener.onResult(txtCode.getText().toString());
			}

			@Override
			public void onNegative() {
				codeListener.onStart();
			}
		};

		String ok = getString(R.string.parental_code_ok);
		String cancel = getString(R.string.parental_code_cancel);
		ModalDialogs.showCustom(activity, R.layout.parental_code, initCallback, showCallback,
				ok, cancel, dialogCallback, null);
	}

	/**
	 * Locks the id locally, saves, shows a toast and continues without asking for the code.
	 */
	public void lockChannel(final Channel channel, final ActionCallback callback) {
		localLocked.add(channel.getId());
		saveSettings();
		String locked = getString(R.string.channel_locked);
		locked = locked.replace("{channel}", channel.getName());
		Toasts.show(activity, locked);
		callback.onPositive();
	}

	/**
	 * Toggling hide flips hideLocked, notifies changeListener, saves and reopens this menu so the
	 * new Yes/No value shows.
	 */
	public void showOptions() {
		List<OptionItem> options = new ArrayList<>();
		String keyCode = "code";
		String labelCode = getString(R.string.parental_code_opt_set);
		options.add(new OptionItem(keyCode, labelCode));
		String keyHide = "display";
		String labelHide = getString(R.string.parental_code_opt_hide);
		String valueHide = getString(hideLocked ?
				R.string.parental_code_opt_hide_yes : R.string.parental_code_opt_hide_no);
		options.add(new OptionItem(keyHide, labelHide, valueHide));

		String title = getString(R.string.parental_code_title);
		ModalDialogs.showOptionList(activity, title, options, new ResultCallback<KeyValue>() {
			@Override
			public void onResult(KeyValue result) {
				String key = result.getKey();
				if (key.equals(keyCode))
					changeCode();
				else if (key.equals(keyHide)) {
					hideLocked = !hideLocked;
					if (changeListener != null)
						changeListener.onPositive();
					saveSettings();
					showOptions();
				}
			}
		});
	}

	/**
	 * Rewrites every key together and stamps version 2. apply updates memory at once and writes to
	 * disk in the background.
	 */
	void saveSettings() {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(PREF_KEY_CONFIG_VERSION, CURRENT_CONFIG_VERSION);
		editor.putString(PREF_KEY_CODE, code);
		editor.putBoolean(PREF_KEY_HIDE_LOCKED, hideLocked);
		JSONArray lockedList = new JSONArray();
		for(String elem : localLocked.toArray(new String[]{}))
			lockedList.put(elem);
		editor.putString(PREF_KEY_LOCKED, lockedList.toString());
		editor.apply();
	}

	/**
	 * Adds without clearing, so ids from earlier calls stay locked.
	 */
	public void setServerLocked(List<LiveChannel> serverLockedChannels) {
		for(Channel channel : serverLockedChannels) {
			serverLocked.add(channel.getId());
		}
	}

	/**
	 * Returns null when valid. The trimmed length must be exactly 4, so " 12 " trims to "12" and
	 * fails. The code checks only length, not which characters are used.
	 */
	public String validateNewCode(String code) {
		code = code.trim();
		if (code.length() != CODE_LENGTH) {
			String codeMsg = getString(R.string.parental_code_digits);
			codeMsg = codeMsg.replace("{n}",String.valueOf(CODE_LENGTH));
			return codeMsg;
		}
		return null;
	}

	/**
	 * Compares the trimmed entry with the current code. A wrong code shows the invalid message and
	 * calls onNegative, and cancelling also calls onNegative.
	 */
	public void verifyCode(final ActionCallback callback) {
		ResultCallback<String> codeListener = new ResultCallback<String>() {
			@Override
			public void onResult(String code) {
				code = code.trim();
				if (ParentalControl.this.code.equals(code))
					callback.onPositive();
				else {
					ModalDialogs.showMessage(activity, getString(R.string.parental_code_invalid));
					callback.onNegative();
				}
			}

			@Override
			public void onStart() {
				callback.onNegative();
			}
		};
		String title = getString(R.string.parental_code_enter);
		showCodeDialog(title, codeListener);
	}

	public void setCode(String code) {
		this.code = code;
		saveSettings();
	}

	/**
	 * Only the category with Categories.PARENTAL_ID is guarded, and only while a code is enabled.
	 */
	public void guardProgram(Category category, ActionCallback callback) {
		if (isCodeEnabled() && Categories.PARENTAL_ID.equals(category.getId()))
			verifyCode(callback);
		else
			callback.onPositive();
	}

	/**
	 * Asks for the code only when moving from an unlocked channel to a locked one, so moves
	 * between two locked channels pass. A null from counts as unlocked.
	 */
	public void guardChannelChange(Channel from, Channel to, ActionCallback callback) {
		boolean fromLocked = isChannelLocked(from);
		boolean toLocked = isChannelLocked(to);
		if (isCodeEnabled() && !fromLocked && toLocked && !skipNextCheck)
			verifyCode(callback);
		else {
			skipNextCheck = false;
			callback.onPositive();
		}
	}

	private SharedPreferences getPreferences() {
		return activity.getSharedPreferences("parental", Context.MODE_PRIVATE);
	}

	public boolean isCodeEnabled() {
		return !DISABLED_CODE.equals(code);
	}

	public boolean isHidingLocked() {
		return hideLocked;
	}

	public boolean isChannelLocked(Channel channel) {
		if (channel == null) return false;
		return isLockedId(channel.getId());
	}

	public boolean isLockedId(String id) {
		return serverLocked.contains(id) || localLocked.contains(id);
	}

	public void allowNextChange() {
		skipNextCheck = true;
	}

	public boolean isChannelHidden(Channel channel) {
		return hideLocked && isChannelLocked(channel);
	}

	public boolean isIdHidden(String id) {
		return hideLocked && isLockedId(id);
	}

	/**
	 * Changes the code without saving, so the preferences keep the previous code.
	 */
	public void setCodeInMemory(String code) {
		this.code = code;
	}

	/**
	 * Removes only the local lock, so a server-locked id still counts as locked. callback's
	 * onPositive follows the answer, whatever it was.
	 */
	public void unlockChannel(final Channel channel, final ActionCallback callback) {
		verifyCode(new ActionCallback() {
			@Override
			public void onPositive() {
				localLocked.remove(channel.getId());
				saveSettings();
				String unlocked = getString(R.string.channel_unlocked);
				unlocked = unlocked.replace("{channel}", channel.getName());
				Toasts.show(activity, unlocked);
				callback.onPositive();
			}

			@Override
			public void onNegative() {
				callback.onPositive();
			}
		});
	}

	@Override
	public View getRootView() { return null;
	}

	/**
	 * Depends on serverLocked only; local locks and hideLocked do not affect it, and null is never
	 * visible.
	 */
	public boolean isChannelVisible(Channel channel) {
		if (channel == null) return false;
		return !serverLocked.contains(channel.getId());
	}

	public String getCode() {
		return this.code;
	}
}

/*
 * Second step of choosing a parental code: the repeated entry is trimmed and compared with the
 * first entry. On a match, ParentalControl stores it and a set or disabled message appears. On a
 * mismatch, a message is shown whose callback is a RetryCallback built around this listener.
 */
package lorrevel.megaplay.snippets;

import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megatv.R;

class CodeConfirmListener extends ResultCallback<String> {
	final ParentalControl parentalControl;
	final String expectedCode;

	CodeConfirmListener(ParentalControl parentalControl, String expectedCode) {
		this.parentalControl = parentalControl;
		this.expectedCode = expectedCode;
	}

	@Override
	public void onResult(String code) {
		code = code.trim();
		String msg;
		if (code.equals(expectedCode)) {
			parentalControl.setCode(code);
			// Confirming DISABLED_CODE turns protection off, so a different message is picked.
			int key = code.equals(ParentalControl.DISABLED_CODE) ? 
					R.string.parental_code_disabled : R.string.parental_code_set;
			msg = parentalControl.getString(key);
			msg = msg.replace("{code}",code);
			ModalDialogs.showMessage(parentalControl.activity, msg);
		} else {
			msg = parentalControl.getString(R.string.parental_code_no_match);
			ModalDialogs.showMessageWithCallback(parentalControl.activity, msg, new RetryCallback(this));
		}
	}
}

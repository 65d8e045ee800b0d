/*
 * OK re-runs the new-code confirmation on the listener's parental control, reading its fields at
 * press time, not at construction.
 */
package lorrevel.megaplay.snippets;

import lorrevel.corelib.ActionCallback;

/**
 * After a repeated code that did not match, OK asks for the repetition again.
 */
class RetryCallback extends ActionCallback {
	private final CodeConfirmListener listener;

	RetryCallback(CodeConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPositive() {
		listener.parentalControl.confirmNewCode(listener.expectedCode);
	}
}

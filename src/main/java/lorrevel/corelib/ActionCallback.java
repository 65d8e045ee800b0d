/*
 * Only onPositive must be overridden; onNegative and onFinish do nothing unless a subclass
 * overrides them.
 */
package lorrevel.corelib;

/**
 * The answer to a dialog or an action: onPositive for OK, onNegative for cancel (the negative
 * button, a click outside the dialog, a wrong code), and onFinish after either.
 */
public abstract class ActionCallback {
    public abstract void onPositive();

    public void onNegative() {
    }

    public void onFinish() {
    }
}

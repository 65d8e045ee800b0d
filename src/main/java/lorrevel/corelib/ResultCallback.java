/*
 * Base callback for a result delivered later: subclasses must implement onResult, while onStart
 * and onFinish are empty hooks they may override.
 */
package lorrevel.corelib;

public abstract class ResultCallback<T> {
    public void onStart() {
    }
    public void onFinish() {
    }
    public abstract void onResult(T result);
}

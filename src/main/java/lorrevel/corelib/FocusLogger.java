/*
 * Logs focus changes of the views it is attached to, under the tag FOCUS. Each view is described
 * by its class name, its id in hex and, for text views, their text. Views without an id are also
 * described through their nearest ancestor that has one. On focus loss it also prints a stack
 * trace of the current call path and, one second later, logs which view then holds focus in the
 * activity held by MainActivity.instance.
 */
package lorrevel.corelib;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import lorrevel.megaplay.MainActivity;

public class FocusLogger implements View.OnFocusChangeListener {

    private String describeView(View v) {
        String desc = String.format("%s id:%x", v.getClass().getName(), v.getId());
        if (v instanceof TextView) {
            desc += " t:" + ((TextView) v).getText();
        }
        return desc;
    }

    /**
     * Climbs the parent chain recursively, skipping ViewGroups whose id is NO_ID; returns null
     * when the chain ends or reaches a parent that is not a ViewGroup.
     */
    private View findParentWithId(View v) {
        ViewParent vp = v.getParent();
        if (vp == null)
            return null;
        if (!(vp instanceof ViewGroup))
            return null;
        ViewGroup vg = (ViewGroup) vp;
        if (vg.getId() == View.NO_ID) {
            return findParentWithId(vg);
        }
        return vg;

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String desc = describeView(v);
        if (v.getId() == View.NO_ID) {
            View parent = findParentWithId(v);
            desc += "from parent " + (parent == null ? "unknown" : describeView(parent));
        }
        String msg = hasFocus ? ("Got focus " + desc) : ("Lost focus " + desc);

        if (!hasFocus) {
            // The exception is never thrown; it is built only so its stack trace shows which call
            // path removed the focus.
            new Exception("lost focus " + desc).printStackTrace();
            checkCurrentFocus(v);
        }

        Log.d("FOCUS", msg);
    }

    private void checkCurrentFocus(View v) {
        // Reading the focus 1000 ms later reports the view that focus moved to, rather than the
        // state during the change; the runnable runs on the view's message queue.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                View focused = MainActivity.instance.getCurrentFocus();
                if (focused == null)
                    Log.d("FOCUS", "focused view is null");
                else
                    Log.d("FOCUS", "focused view is " + describeView(focused));
            }
        }, 1000);
    }
}

/*
 * Drives four overlay dialogs (actions, list, chooser, custom) that live as views inside the host
 * activity's layout, showing each with a 400 ms fade-in and hiding it with a 300 ms fade-out. Each
 * show method fills the overlay's views, wires its buttons and a click listener on the overlay
 * root, then calls showAnimated. The close paths shown go through hideAnimated, which runs the
 * caller's callbacks after the view is GONE. dismissCurrent and handleBackKey close the visible
 * overlay by clicking its root, so back behaves like a click outside.
 */
package lorrevel.corelib.dialogs;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.Utils;
import lorrevel.corelib.content.KeyValue;
import lorrevel.corelib.dialogs.fileselector.FileSelector;
import lorrevel.corelib.vfile.VFile;
import lorrevel.megatv.R;

public class ModalDialogs {
    public static String fontMedium = "ubuntu/ubuntu-m.ttf";
    public static String fontBold = "ubuntu/ubuntu-b.ttf";
    public static final String fontRegular = "ubuntu/ubuntu-r.ttf";

    /**
     * Example: a dialog shown at 1000 ms swallows a back press at 1500 ms (500 < 800) and stays
     * open; a press at 1900 ms closes it.
     */
    private static final int BACK_PRESS_WINDOW_MS = 800;

    /**
     * Set by showList and read only by dismissList; an item click records selectedValue but does
     * not call this callback.
     */
    private static ResultCallback<String> selectionCallback;
    private static String selectedValue;

    private static long lastShowTime; // time window to prevent closing dialog while still being shown

    // show simple list configured in the layout R.layout.modal_dialog_list
    public static void showList(final Activity activity, final String title, final BaseAdapter adapter, final ResultCallback<KeyValue> callback,
                                final ResultCallback<String> onSelection, final int selection) {

        // A click on the overlay root counts as cancel, so callback gets onStart and onFinish but
        // no onResult. dismissCurrent triggers this same listener through performClick.
        View view = activity.findViewById(R.id.modal_dialog_list);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close dialog clicking anywhere
                        hideAnimated(activity, R.id.modal_dialog_list, new ActionCallback() {
                            @Override
                            public void onPositive() {
                                if (callback != null) {
                                    callback.onStart();
                                    callback.onFinish();
                                }
                            }
                        });
                    }
                });

        TextView txtDialogListTitle = activity.findViewById(R.id.txtDialogListTitle);
        if (Utils.isEmpty(title)) {
            txtDialogListTitle.setVisibility(View.GONE);
        } else {
            // Locale.US keeps the upper-casing independent of the device locale, so a Turkish
            // locale, for example, does not turn i into a dotted capital.
            txtDialogListTitle.setText(title.toUpperCase(Locale.US));
            txtDialogListTitle.setVisibility(View.VISIBLE);
        }

        activity.findViewById(R.id.txtDialogListInfo).setVisibility(View.GONE);

        // Cleared on each show so that dismissList never reports a key chosen in an earlier list.
        selectedValue = null;
        selectionCallback = onSelection;
        final ListView lstDialogList = activity.findViewById(R.id.lstDialogList);
        lstDialogList.setAdapter(adapter);
        lstDialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                // Adapter items must be KeyValue instances, such as OptionItem, or this cast
                // throws ClassCastException.
                final KeyValue item = (KeyValue) adapter.getItem(pos);
                selectedValue = item.getKey();
                hideAnimated(activity, R.id.modal_dialog_list, new ActionCallback() {
                    @Override
                    public void onPositive() {
                        if (callback != null) {
                            callback.onResult(item);
                            callback.onFinish();
                        }
                    }
                });
            }
        });

        // Selection and focus are applied only after the fade-in has ended.
        showAnimated(activity, R.id.modal_dialog_list, new ActionCallback() {
            @Override
            public void onPositive() {
                lstDialogList.setSelection(selection);
                // Being focusable in touch mode lets requestFocus succeed on touch devices as
                // well, so key navigation starts in the list.
                lstDialogList.setFocusable(true);
                lstDialogList.setFocusableInTouchMode(true);
                lstDialogList.requestFocus();
            }
        });
    }

    /**
     * Checks the overlays in a fixed order and returns the first one that is VISIBLE, or null. A
     * dialog that is still fading out stays VISIBLE until hideAnimated ends, so it is still found
     * here.
     */
    private static View findVisibleDialog(Activity activity) {
        View currentDialog = null;
        View actionDialog = activity.findViewById(R.id.modal_dialog_actions);
        View listDialog = activity.findViewById(R.id.modal_dialog_list);
        View chooserDialog = activity.findViewById(R.id.modal_dialog_chooser);
        View customDialog = activity.findViewById(R.id.modal_dialog_custom);
        if (isShown(actionDialog)) {
            currentDialog = actionDialog;
        } else if (isShown(listDialog)) {
            currentDialog = listDialog;
        } else if (isShown(chooserDialog)) {
            currentDialog = chooserDialog;
        } else if (isShown(customDialog)) {
            currentDialog = customDialog;
        }
        return currentDialog;
    }

    private static boolean isViewVisible(Activity activity, int resId) {
        View listDialog = activity.findViewById(resId);
        return listDialog != null && listDialog.getVisibility() == View.VISIBLE;
    }


    /**
     * Always returns false and handles no key.
     */
    public static boolean handleKeyFallback(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns true to consume the back key whenever a dialog is visible, even when the press falls
     * inside the window after a show and nothing closes.
     */
    public static boolean handleBackKey(Activity activity, int keyCode, KeyEvent event) {
        // back key closes the visible dialog, unless it has just been shown
        if (keyCode == KeyEvent.KEYCODE_BACK && isAnyDialogShown(activity)) {
            long now = System.currentTimeMillis();
            if (now - lastShowTime < BACK_PRESS_WINDOW_MS) return true;
            dismissCurrent(activity);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Closing is delegated to the overlay's root click listener, so each dialog runs its own
     * cancel callbacks; returns false when nothing is visible.
     */
    public static boolean dismissCurrent(Activity activity) {
        View currentDialog = findVisibleDialog(activity);
        if (currentDialog == null) return false;
        currentDialog.performClick();
        return true;
    }

    /**
     * The view stays visible for the 300 ms fade and is set to GONE only when it ends.
     * callback.onPositive and then callback.onFinish follow, in that order.
     */
    private static void hideAnimated(Activity activity, final int resource, final ActionCallback callback) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
        final View target = activity.findViewById(resource);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg) {
                // GONE is set before the callbacks run, so a callback that reopens the same
                // overlay sees it hidden, and showAnimated can make it visible again.
                target.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onPositive();
                    callback.onFinish();
                }
            }

            public void onAnimationRepeat(Animation arg) {
            }

            public void onAnimationStart(Animation arg) {
            }
        });
        // Drops any animation still attached to the view, such as an unfinished fade-in, before
        // the fade-out starts.
        target.clearAnimation();
        target.startAnimation(animation);
    }

    /**
     * The view becomes VISIBLE at once, and only callback.onPositive runs when the 400 ms fade
     * ends; this method does not call onFinish.
     */
    private static void showAnimated(Activity activity, final int resource, final ActionCallback callback) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(400);
        final View target = activity.findViewById(resource);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg) {
                target.clearAnimation();
                if (callback != null) callback.onPositive();
            }

            public void onAnimationRepeat(Animation arg) {
            }

            public void onAnimationStart(Animation arg) {
            }
        });
        // Stamped before the view appears, so handleBackKey measures its window from the start of
        // the fade.
        lastShowTime = System.currentTimeMillis();
        target.setVisibility(View.VISIBLE);
        target.clearAnimation();
        target.startAnimation(animation);
    }

    // show action dialog in R.layout.modal_dialog_actions
    public static void showActions(final Activity activity, String title, String message, final String positiveText, final String negativeText, final ActionCallback positive, final ActionCallback negative) {

        // Clicking outside calls positive.onNegative and onFinish but not onPositive, so the dialog closes
        // without confirming.
        View view = activity.findViewById(R.id.modal_dialog_actions);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        hideAnimated(activity, R.id.modal_dialog_actions, new ActionCallback() {
                            @Override
                            public void onPositive() {
                                if (positive != null) {
                                    positive.onNegative();
                                    positive.onFinish();
                                }
                            }
                        });
                    }
                });

        TextView txtDialogAction = activity.findViewById(R.id.txtDialogAction);
        txtDialogAction.setText(message);
        // The size is reset to 18 on every show because showError shrinks this view to 12 after
        // showing.
        txtDialogAction.setTextSize(18);

        TextView txtDialogActionTitle = activity.findViewById(R.id.txtDialogActionTitle);
        if (Utils.isEmpty(title)) {
            txtDialogActionTitle.setVisibility(View.GONE);
        } else {
            txtDialogActionTitle.setText(title.toUpperCase(Locale.US));
            txtDialogActionTitle.setVisibility(View.VISIBLE);
        }

        final Button btnDialogActionPositive = activity.findViewById(R.id.btnDialogActionPositive);
        final Button btnDialogActionNegative = activity.findViewById(R.id.btnDialogActionNegative);
        // When Utils.isEmpty(positiveText), the button reads OK.
        btnDialogActionPositive.setText(Utils.isEmpty(positiveText) ? "OK" : positiveText);
        btnDialogActionPositive.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // positive is passed directly, so hideAnimated calls its onPositive and then its
                        // onFinish.
                        hideAnimated(activity, R.id.modal_dialog_actions, positive);
                    }
                });
        // When Utils.isEmpty(negativeText), the negative button is hidden, so only the positive
        // button, an outside click and the back key can close the dialog.
        final boolean hasNegative = !Utils.isEmpty(negativeText);
        if (hasNegative) {
            btnDialogActionNegative.setVisibility(View.VISIBLE);
            btnDialogActionNegative.setText(negativeText);
            btnDialogActionNegative.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            hideAnimated(activity, R.id.modal_dialog_actions, new ActionCallback() {
                                @Override
                                public void onPositive() {
                                    // Order: negative.onPositive, positive.onNegative, negative.onFinish,
                                    // positive.onFinish.
                                    if (negative != null) negative.onPositive();
                                    if (positive != null) positive.onNegative();
                                    if (negative != null) negative.onFinish();
                                    if (positive != null) positive.onFinish();
                                }
                            });
                        }
                    });
        } else {
            btnDialogActionNegative.setVisibility(View.GONE);
        }
        showAnimated(activity, R.id.modal_dialog_actions, new ActionCallback() {
            @Override
            public void onPositive() {
                // Initial focus goes to the negative button when it is shown and otherwise to the
                // positive one, so a D-pad or Enter press acts there first.
                View target = hasNegative ? btnDialogActionNegative : btnDialogActionPositive;
                target.setFocusable(true);
                target.setFocusableInTouchMode(true);
                target.requestFocus();
            }
        });
    }

    // shows a custom layout inside R.id.modal_dialog_custom_container

    public static void showCustom(final Activity activity, int resource, final ResultCallback<View> onCreate, final ResultCallback<View> onShow, final String positiveText, final String negativeText, final ActionCallback positive, final ActionCallback negative) {

        // Clicking outside behaves as in the actions dialog: positive.onNegative and onFinish are
        // called, without onPositive.
        View view = activity.findViewById(R.id.modal_dialog_custom);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        hideAnimated(activity, R.id.modal_dialog_custom, new ActionCallback() {
                            @Override
                            public void onPositive() {
                                if (positive != null) {
                                    positive.onNegative();
                                    positive.onFinish();
                                }
                            }
                        });
                    }
                });

        ViewGroup dialogCustomContainer = activity.findViewById(R.id.modal_dialog_custom_container);
        // Clears the previous custom content so that repeated calls do not stack layouts.
        dialogCustomContainer.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        // With a root given, inflate attaches the layout and returns the root, so customView, and
        // onCreate's argument, is the container rather than the inflated layout's top view.
        final View customView = inflater.inflate(resource, dialogCustomContainer);
        if (onCreate != null) onCreate.onResult(customView);


        final Button btnDialogCustomPositive = activity.findViewById(R.id.btnDialogCustomPositive);
        final Button btnDialogCustomNegative = activity.findViewById(R.id.btnDialogCustomNegative);
        final boolean hasNegative = !Utils.isEmpty(negativeText);
        // hasButtons tests for null while hasNegative uses Utils.isEmpty. Example: positiveText ""
        // with negativeText null shows the bar with an OK button and no negative button. With both
        // null the bar is hidden, leaving only an outside click or back, which reach
        // positive.onNegative.
        final boolean hasButtons = positiveText != null || negativeText != null;
        View buttonLayout = activity.findViewById(R.id.modal_dialog_custom_buttons);
        if (!hasButtons) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonLayout.setVisibility(View.VISIBLE);
            btnDialogCustomPositive.setText(Utils.isEmpty(positiveText) ? "OK" : positiveText);
            btnDialogCustomPositive.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Here positive is wrapped, which gives the same
                            // onPositive-then-onFinish order as passing it directly does in
                            // showActions.
                            hideAnimated(activity, R.id.modal_dialog_custom, new ActionCallback() {
                                @Override
                                public void onPositive() {
                                    if (positive != null) {
                                        positive.onPositive();
                                        positive.onFinish();
                                    }
                                }
                            });
                        }
                    });
            if (hasNegative) {
                btnDialogCustomNegative.setVisibility(View.VISIBLE);
                btnDialogCustomNegative.setText(negativeText);
                btnDialogCustomNegative.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                hideAnimated(activity, R.id.modal_dialog_custom, new ActionCallback() {
                                    @Override
                                    public void onPositive() {
                                        // Same call order as the negative button of the actions
                                        // dialog.
                                        if (negative != null) negative.onPositive();
                                        if (positive != null) positive.onNegative();
                                        if (negative != null) negative.onFinish();
                                        if (positive != null) positive.onFinish();

                                    }
                                });
                            }
                        });
            } else {
                btnDialogCustomNegative.setVisibility(View.GONE);
            }
        }

        showAnimated(activity, R.id.modal_dialog_custom, new ActionCallback() {
            @Override
            public void onPositive() {
                // A non-null onShow receives the dialog root and takes over initial focus;
                // otherwise focus goes to a button, as in showActions.
                if (onShow != null) {
                    onShow.onResult(activity.findViewById(R.id.modal_dialog_custom));
                } else if (hasButtons) {
                    View target = hasNegative ? btnDialogCustomNegative : btnDialogCustomPositive;
                    target.setFocusable(true);
                    target.setFocusableInTouchMode(true);
                    target.requestFocus();
                }
            }
        });
    }

    public static void showError(final Activity activity, Exception e, final ActionCallback callback) {
        StringWriter s = new StringWriter();
        PrintWriter writer = new PrintWriter(s);
        // The printed trace is the cause's when there is one, otherwise e's own, while the first
        // two lines always come from e itself.
        final Throwable cause = e.getCause();
        if (cause != null) {
            cause.printStackTrace(writer);
        } else {
            e.printStackTrace(writer);
        }
        // showTitledMessageWithCallback fills the action views before returning, so the smaller
        // size set next applies to this message; the next showActions resets it to 18.
        showTitledMessageWithCallback(activity, "Error", e.toString() + "\n" + e.getMessage() + "\n" + s.toString(), callback);
        ((TextView) activity.findViewById(R.id.txtDialogAction)).setTextSize(12);

    }

    // options for the file chooser shown by showChooser

    public static class ChooserConfig {
        /**
         * The background step in showChooser sets this to null when the file is not available or
         * when its check throws IOException.
         */
        public VFile file;
        public ResultCallback<VFile> callback;
        public boolean autoClose;
        public String title;
        public List<String> paths;
        public boolean selectDirectories;
        public ResultCallback<VFile> altCallback;
    }

    // shows a file chooser in R.id.modal_dialog_chooser, starting at the given folder
    public static void showChooser(final Activity activity, final VFile folder, final ChooserConfig config) {


        // Wraps config.callback so that the chooser fades out before the caller hears of a cancel
        // (onStart) or a chosen file (onResult), each followed by onFinish. config.callback is
        // called without a null check.
        ResultCallback<VFile> callback = new ResultCallback<VFile>() {
            @Override
            public void onStart() {
                hideAnimated(activity, R.id.modal_dialog_chooser, new ActionCallback() {
                    @Override
                    public void onPositive() {
                        config.callback.onStart();
                        config.callback.onFinish();
                    }
                });
            }

            @Override
            public void onResult(final VFile file) {
                hideAnimated(activity, R.id.modal_dialog_chooser, new ActionCallback() {
                    @Override
                    public void onPositive() {
                        config.callback.onResult(file);
                        config.callback.onFinish();
                    }
                });
            }

        };


        // Outside clicks, and back presses through dismissCurrent, end up in callback.onStart,
        // which is the cancel path.
        View view = activity.findViewById(R.id.modal_dialog_chooser);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onStart();
                    }
                }
        );

        TextView txtDialogChooserTitle = activity.findViewById(R.id.txtDialogChooserTitle);
        if (Utils.isEmpty(config.title)) {
            txtDialogChooserTitle.setVisibility(View.GONE);
        } else {
            txtDialogChooserTitle.setText(config.title.toUpperCase(Locale.US));
            txtDialogChooserTitle.setVisibility(View.VISIBLE);
        }


        new BackgroundTask() {
            @Override
            public void runInBackground() throws Exception {

                // Outcomes: with no file the field stays null; an available file is kept; an
                // unavailable file, or an IOException from the check, leaves config.file set to
                // null.
                if (config.file == null) return;

                try {
                    if (config.file.isAvailable()) {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                config.file = null;
            }

            @Override
            public void onComplete() {

                // Views are touched only in onComplete, after the availability check.
                final ListView lstDialogChooser = activity.findViewById(R.id.lstDialogChooser);

                TextView txtPanelStatus1 = activity.findViewById(R.id.txtPanelStatus1);
                TextView txtPanelStatus2 = activity.findViewById(R.id.txtPanelStatus2);
                TextView txtStorage = activity.findViewById(R.id.txtStorage);
                ImageView imgStorage = activity.findViewById(R.id.imgStorage);

                // FileSelector receives the wrapping callback, so its results reach
                // config.callback only after the fade-out.
                FileSelector fileSelector = new FileSelector(activity, folder, lstDialogChooser, txtStorage, imgStorage, txtPanelStatus1, txtPanelStatus2, callback, config);
                fileSelector.start();

                // The overlay is shown only after the background check and the selector start, so
                // lastShowTime is stamped at that point.
                showAnimated(activity, R.id.modal_dialog_chooser, new ActionCallback() {
                    @Override
                    public void onPositive() {
                        // setSelection(0) is skipped when the list has no child views yet.
                        if (lstDialogChooser.getChildCount() > 0) {
                            lstDialogChooser.setSelection(0);
                        }
                        lstDialogChooser.setFocusable(true);
                        lstDialogChooser.setFocusableInTouchMode(true);
                        lstDialogChooser.requestFocus();

                    }
                });
            }

        }.execute();

    }

    /**
     * True while any of the four overlays is VISIBLE, including during a fade-out.
     */
    public static boolean isAnyDialogShown(Activity activity) {
        View currentDialog = findVisibleDialog(activity);
        return currentDialog != null;
    }

    // quick wrappers

    public static void showConfirm(Activity activity, String message, String pos, String neg, final ActionCallback positive, final ActionCallback negative) {
        // Untitled actions dialog with both callbacks; the negative button appears only when neg
        // is non-empty.
        showActions(activity, null, message, pos, neg, positive, negative);
    }

    /**
     * There is no negative callback, so a shown negative button still calls positive.onNegative and
     * onFinish.
     */
    public static void showQuestion(Activity activity, String message, String pos, String neg, final ActionCallback positive) {
        showActions(activity, null, message, pos, neg, positive, null);
    }

    /**
     * With both button texts null there is a single OK button. Its click calls positive.onPositive
     * and an outside click calls positive.onNegative, each followed by onFinish.
     */
    public static void showMessageWithCallback(Activity activity, String message, final ActionCallback positive) {
        showActions(activity, null, message, null, null, positive, null);
    }

    public static void showTitledMessageWithCallback(Activity activity, String title, String message, final ActionCallback positive) {
        showActions(activity, title, message, null, null, positive, null);
    }

    public static void showTitledMessage(Activity activity, String title, String message) {
        // With null callbacks, every close path only hides the dialog.
        showActions(activity, title, message, null, null, null, null);
    }

    public static void showMessage(Activity activity, String message) {
        showActions(activity, null, message, null, null, null, null);
    }

    /**
     * Hides the list and hands onSelection the key clicked since the last showList, or null if
     * none was clicked; the main list callback is not called. Only the callback is cleared, so a
     * second call without a new showList reports nothing.
     */
    public static void dismissList(Activity activity) {
        hideAnimated(activity, R.id.modal_dialog_list, new ActionCallback() {
            @Override
            public void onPositive() {
                if (selectionCallback != null)
                    selectionCallback.onResult(selectedValue);
                selectionCallback = null;
            }
        });
    }

    private static boolean isShown(View dialog) {
        return dialog != null && dialog.getVisibility() == View.VISIBLE;
    }


    public static void showOptionListWithCallback(Activity activity, String title, List<OptionItem> options, final ResultCallback<KeyValue> callback, final ResultCallback<String> onSelection) {
        // These wrappers build an OptionsAdapter over options and open with row 0 selected, except
        // showOptionListAt, which uses the given selection.
        showList(activity, title, new OptionsAdapter(options), callback, onSelection, 0);
    }

    public static void showOptionList(Activity activity, String title, List<OptionItem> options, final ResultCallback<KeyValue> callback) {
        showList(activity, title, new OptionsAdapter(options), callback, null, 0);
    }

    public static void showOptionListAt(final Activity activity, final String title, List<OptionItem> options, final int selection, final ResultCallback<KeyValue> callback) {
        showList(activity, title, new OptionsAdapter(options), callback, null, selection);
    }

    /**
     * Show a simple list backed by the given adapter
     *
     * @param activity activity hosting the list
     * @param title    the list title
     * @param adapter  adapter providing the list items
     * @param callback receives the selected item
     */
    public static void showSimpleList(final Activity activity, final String title, final BaseAdapter adapter, final ResultCallback<KeyValue> callback) {
        showList(activity, title, adapter, callback, null, 0);
    }
}

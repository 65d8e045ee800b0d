/*
 * Guides the user through freeing a device slot after the backend answers with one of three
 * exception types. handleResponse picks the path: a JsonParseException or JsonException leads to a
 * confirm dialog and then a list of devices, while a DetailException leads to a secondary-device
 * message that closes the activity. Picking a device runs the backend deactivate call in the
 * background; a done dialog then shows the boot views again and hands control back to the caller's
 * callback. The panel has no root view of its own and only toggles the boot views while its
 * dialogs are up.
 */
package lorrevel.megaplay.snippets;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.exception.BaseException;
import app.exception.DetailException;
import app.exception.JsonException;
import app.exception.JsonParseException;
import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.content.KeyValue;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.corelib.dialogs.OptionItem;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.PlayerUtils;
import lorrevel.megatv.R;

public class DeviceDeactivatePanel extends BasePanel {

    /**
     * Each device becomes an option keyed by its id, labelled from a template with {name} and
     * {date} filled in. created is multiplied by 1000, so a value of 90 becomes 90000 milliseconds
     * for formatting. A JSON error stops the loop, shows the deactivate error dialog and returns
     * the items built so far, which may be none.
     */
    private List<OptionItem> buildDeviceItems(JSONArray devices) {
        List<OptionItem> items = new ArrayList<>();
        try {
            for (int i=0; i<devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                String name = PlayerUtils.capitalize(device.getString("name"));
                String id = device.getString("id");
                String date = PlayerUtils.formatDateTime(device.getLong("created")*1000);
                String label = getString(R.string.device_to_deactivate);
                label = label.replace("{name}",name);
                label = label.replace("{date}",date);
                items.add(new OptionItem(id,label));
            }
        } catch (JSONException e) {
            activity.logError(e);
            showDeactivateError(e.getMessage());
        }
        return items;
    }

    /**
     * Asks the plain deactivate question, with no deactivated-device header, before listing the
     * devices carried in the exception's JSON.
     */
    private void showDeviceList(JsonException exception, ActionCallback callback) {
        String question = getString(R.string.device_deactivate);
        showConfirmDialog(question, exception.getJson().optJSONArray("devices"),callback);
    }

    /**
     * When the JSON holds deviceOffInfo, the question starts with a header naming that device and
     * its creation time, then a blank line. The usual deactivate question is appended either way.
     * A missing name or created inside deviceOffInfo throws JSONException, which handleResponse
     * turns into the list error.
     */
    private void showDeactivatedDevice(JsonParseException exception, ActionCallback callback) throws JSONException {
        JSONObject parsed = exception.getJson();
        JSONObject deviceOffInfo = parsed.optJSONObject("deviceOffInfo");
        String question = "";

        if (deviceOffInfo!=null) {
            String name = deviceOffInfo.getString("name");
            name = PlayerUtils.capitalize(name);
            long dt = deviceOffInfo.getLong("created") * 1000;
            // Placeholders are replaced after the blank line is appended, so {date} and {name} are
            // filled in the combined text.
            question = getString(R.string.device_deactivated) + "\n\n";
            question = question.replace("{date}", PlayerUtils.formatDateTime(dt));
            question = question.replace("{name}", name);
        }

        question += getString(R.string.device_deactivate);
        showConfirmDialog(question, parsed.optJSONArray("devices"), callback);
    }

    /**
     * Underscores in the exception detail become spaces before it replaces %s. Confirming the
     * message finishes the activity.
     */
    private void showSecondaryError(DetailException exception) {
        String msg = "You already have a secondary device enabled:\n%s\n\nUse the Help button in your main device to disable that secondary device before activating this one";
        msg = String.format(msg,exception.getDetail().replace("_"," "));
        ModalDialogs.showMessageWithCallback(activity,msg, new ActionCallback() {
            @Override
            public void onPositive() {
                activity.finish();
            }
        });
    }

    /**
     * Both the boot info panel and the splash icon hide while this panel's dialogs are up and
     * return once a deactivation is done.
     */
    private void setBootPanelVisible(boolean visible) {
        int vis = visible? View.VISIBLE:View.GONE;
        findView(R.id.bootInfoPanel).setVisibility(vis);
        findView(R.id.splashIcon).setVisibility(vis);
    }

    /**
     * Runs the backend call off the main thread. Errors are logged and shown in the deactivate
     * error dialog; success leads to the done dialog, which carries the original callback on.
     */
    protected void deactivateDevice(final String code, final ActionCallback callback) {
        new BackgroundTask() {
            @Override
            public void onError(Exception e) {
                activity.logError(e);
                showDeactivateError(e.getMessage());
            }

            @Override
            public void runInBackground() throws Exception {
                activity.getBackend().deactivate(code);
            }

            @Override
            public void onComplete() {
                showDoneDialog(callback);
            }
        }.execute();
    }

    /**
     * Returns true when the exception was one of the handled kinds or its JSON could not be read,
     * meaning a dialog now drives the flow. False leaves the exception with the caller and the
     * boot views untouched.
     */
    public boolean handleResponse(BaseException exception, ActionCallback callback) {
        try {
            // The checks run in this order; if one of these types extends another, the first
            // matching check wins.
            if (exception instanceof JsonParseException) {
                setBootPanelVisible(false);
                showDeactivatedDevice((JsonParseException) exception, callback);
                return true;
            }
            if (exception instanceof JsonException) {
                setBootPanelVisible(false);
                showDeviceList((JsonException) exception, callback);
                return true;
            }
            if (exception instanceof DetailException) {
                setBootPanelVisible(false);
                showSecondaryError((DetailException)exception);
                return true;
            }
        } catch (JSONException e) {
            activity.logError(e);
            setBootPanelVisible(false);
            showListError(e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Positive shows the boot views again and calls the caller's callback; negative finishes the
     * activity.
     */
    protected void showDoneDialog(final ActionCallback callback) {
        String msg = getString(R.string.device_deactivated_done);
        ModalDialogs.showMessageWithCallback(activity,msg, new ActionCallback() {
            @Override
            public void onPositive() {
                setBootPanelVisible(true);
                callback.onPositive();
            }

            @Override
            public void onNegative() {
                activity.finish();
            }
        });
    }

    /**
     * The message replaces {error} in the template. Positive does nothing and leaves the user
     * where they were; negative finishes the activity.
     */
    protected void showDeactivateError(String error) {
        String msg = getString(R.string.device_deactivate_error).replace("{error}", error);
        ModalDialogs.showMessageWithCallback(activity, msg, new ActionCallback() {
            @Override
            public void onNegative() {
                activity.finish();
            }

            @Override
            public void onPositive() {

            }
        });
    }

    /**
     * Same pattern as showDeactivateError, with the template used for failures reading the device
     * list.
     */
    protected void showListError(String error) {
        String msg = getString(R.string.device_deactivate_list_error).replace("{error}",error);
        ModalDialogs.showMessageWithCallback(activity, msg, new ActionCallback() {
            @Override
            public void onNegative() {
                activity.finish();
            }

            @Override
            public void onPositive() {
            }
        });
    }

    public DeviceDeactivatePanel(MainActivity activity) {
        super(activity);
    }

    /**
     * Declining finishes the activity; accepting moves on to the device list with the same
     * callback.
     */
    private void showConfirmDialog(String question, final JSONArray devices,final ActionCallback callback) {
        ModalDialogs.showMessageWithCallback(activity,question, new ActionCallback() {
            @Override
            public void onNegative() {
                activity.finish();
            }
            @Override
            public void onPositive() {
                showDeviceSelection(devices, callback);
            }
        });
    }

    /**
     * onStart finishes the activity. A chosen item's key, which is the device id set in
     * buildDeviceItems, goes to deactivateDevice.
     */
    public void showDeviceSelection(JSONArray devices, final ActionCallback callback) {
        List<OptionItem> items = buildDeviceItems(devices);
        String title = getString(R.string.device_deactivate_title);
        ModalDialogs.showOptionList(activity, title, items, new ResultCallback<KeyValue>() {
            @Override
            public void onStart() {
                activity.finish();
            }

            @Override
            public void onResult(KeyValue result) {
                deactivateDevice(result.getKey(),callback);
            }
        });

    }

    /**
     * The panel works only through modal dialogs and the boot views found with findView, so there
     * is no root view.
     */
    @Override
    public View getRootView() {
        return null;
    }
}

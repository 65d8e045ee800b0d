/*
 * Shows account and device details in an on-screen panel, with buttons to reveal the password, log
 * out or close. showInfo fills a text template from the backend and makes the panel visible. When
 * a code is enabled, revealing the password first goes through ParentalControl's code check. When
 * the activity requires a password prompt, DownloadInfoPanel is shown instead, with the device
 * fetched in the background. Logout hides the panel and asks a yes/no question whose answer goes
 * to the logoutCallback given at construction.
 */
package lorrevel.megaplay.snippets;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.AndroidUtils;
import lorrevel.corelib.ResultTask;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megaplay.Backend;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.content.Device;
import lorrevel.megatv.R;

public class DeviceInfoPanel extends BasePanel {

    private final ActionCallback logoutCallback;
    private final ParentalControl parentalControl;
    private final DownloadInfoPanel downloadInfoPanel;

    /**
     * The button listeners are wired once here, so the layout views must exist when the panel is
     * built.
     */
    public DeviceInfoPanel(MainActivity activity, ParentalControl parentalControl, DownloadInfoPanel downloadInfoPanel, ActionCallback logoutCallback) {
        super(activity);
        this.logoutCallback = logoutCallback;
        this.parentalControl = parentalControl;
        this.downloadInfoPanel = downloadInfoPanel;

        Button showPassword = findView(R.id.btnDeviceInfoShowPassword);
        Button logout = findView(R.id.btnDeviceInfoLogout);
        Button close = findView(R.id.btnDeviceInfoClose);

        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPassword();
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Builds the text by replacing placeholders in the device_info template. The expiration line
     * is filled only when the account is expired and has an expiration. The password line stays
     * empty for trial, secondary and guest accounts and otherwise shows the password or eight
     * asterisks. Secondary accounts show the secondary username.
     */
    private void fillInfo(boolean revealPassword) {
        String version = Backend.getVersionName();
        String serial = AndroidUtils.getSerial(activity).toString();
        String deviceInfo = Backend.getDeviceName().replace("_"," ");
        String screen = Backend.getScreen();
        Date expDate = backend.getExpirationDate();

        String sExpires = "";
        final boolean expired = backend.isExpired(expDate);
        if (expired && backend.hasExpiration())
            sExpires = String.format(getString(R.string.device_info_expires),backend.getExpirationText());

        String sPassword = "";

        if (!(backend.isTrialAccount() || backend.isSecondaryAccount() || backend.isGuestAccount())) {
            String password = revealPassword ? backend.getPassword() : "********";
            sPassword = String.format(getString(R.string.device_info_password), password);
        }

        String username = backend.isSecondaryAccount()?backend.getSecondaryUsername():backend.getUsername();
        String text = getString(R.string.device_info);
        text = text.replace("{appName}", getString(R.string.app_name));
        text = text.replace("{version}", version);
        text = text.replace("{user}",username);
        text = text.replace("{password}", sPassword);
        text = text.replace("{expiration}",sExpires);
        text = text.replace("{screen}",screen);
        text = text.replace("{deviceName}",deviceInfo);
        text = text.replace("{serial}",serial);

        TextView txtInfo = findView(R.id.txtDeviceInfo);
        txtInfo.setText(text);
    }

    /**
     * Hides the panel before asking, so the question is not shown over it.
     */
    private void confirmLogout() {
        hide();
        String logoutMsg = getString(R.string.logout_message);
        String logoutYes = getString(R.string.logout_yes);
        String logoutNo = getString(R.string.logout_no);
        ModalDialogs.showQuestion(activity,logoutMsg,logoutYes,logoutNo,logoutCallback);
    }

    /**
     * Fetches the device off the main thread and opens DownloadInfoPanel with it. The close
     * callback passed along does nothing.
     */
    private void showDownloadInfo() {
        new ResultTask<Device>() {
            @Override
            public Device runInBackground() throws Exception {
                return backend.getDevice();
            }

            @Override
            public void onSuccess(Device result) {
                downloadInfoPanel.show(result, new ActionCallback() {
                    @Override
                    public void onPositive() {}
                });
            }
        }.execute();
    }

    /**
     * With a code enabled, the panel hides while the code dialog is up, and the revealed view
     * comes back only on a correct code. With the code disabled, the reveal happens at once.
     */
    private void requestPassword() {
        final ActionCallback onVerified = new ActionCallback() {
            @Override
            public void onPositive() {
                showInfo(true);
            }
        };
        if (parentalControl.isCodeEnabled()) {
            hide();
            parentalControl.verifyCode(onVerified);
        } else {
            onVerified.onPositive();
        }
    }

    /**
     * When revealing and the activity demands a password prompt, the download info panel is shown
     * instead and nothing here is filled. Otherwise the show-password button is visible only while
     * the password is masked and the account type has a password line.
     */
    public void showInfo(boolean revealPassword) {
        if (revealPassword && activity.isPasswordPromptRequired()) {
            showDownloadInfo();
            return;
        }
        fillInfo(revealPassword);
        getRootView().setVisibility(View.VISIBLE);
        findView(R.id.btnDeviceInfoClose).requestFocus();

        int showPassword = View.GONE;
        if (!revealPassword && (!(backend.isTrialAccount() || backend.isSecondaryAccount() || backend.isGuestAccount())))
            showPassword = View.VISIBLE;
        findView(R.id.btnDeviceInfoShowPassword).setVisibility(showPassword);
    }

    @Override
    public View getRootView() {
        return findView(R.id.deviceInfoPanel);
    }

    public void hide() {
        getRootView().setVisibility(View.GONE);
    }

    public void show() {
        showInfo(false);
    }

    /**
     * Reveals directly, without the code check that requestPassword makes.
     */
    public void showRevealed() {
        showInfo(true);
    }
}

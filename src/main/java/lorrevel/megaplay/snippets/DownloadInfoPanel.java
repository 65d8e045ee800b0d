/*
 * Shows the account's username and password with a QR code for Backend.downloadCode. When a
 * secondary device is registered, it shows that device's name and a button to remove it. show
 * stores the device and close callback, then rebuilds the views. Removal asks for confirmation,
 * removes the device and re-reads it in the background, then shows the panel again. close runs the
 * stored callback, if any, after the base close.
 */
package lorrevel.megaplay.snippets;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.AndroidUtils;
import lorrevel.corelib.ResultTask;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megaplay.Backend;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.content.Device;
import lorrevel.megatv.R;

public class DownloadInfoPanel  extends BasePanel {


    /**
     * removeButton is set by a field initializer, which Java runs after super(activity) and before
     * this body, so it is already assigned here; closeButton is assigned in the body.
     */
    public DownloadInfoPanel(MainActivity activity) {
        super(activity);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemove();
            }
        });
        closeButton = findView(R.id.btnDownloadInfoClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private final Button removeButton = findView(R.id.btnDownloadInfoRemoveDevice);
    private final Button closeButton;

    private ActionCallback closeCallback;


    private Device secondaryDevice;

    /**
     * close runs first, which also fires the close callback, before the question appears.
     * Answering No rebuilds the panel with the same device and callback.
     */
    private void confirmRemove() {
        close();
        String msg = String.format("Remove secondary device %s?",secondaryDevice.getName());
        ModalDialogs.showQuestion(activity, msg, "Yes, remove", "No", new ActionCallback() {
            @Override
            public void onNegative() {
                refresh();
            }

            @Override
            public void onPositive() {
                removeSecondaryDevice();
            }
        });
    }

    /**
     * A null secondary device shows the account panel and hides the removal controls. Otherwise
     * the device name is shown and the account panel is hidden.
     */
    private void fillInfo() {
        ((TextView)findView(R.id.txtDownloadInfoUsername)).setText(backend.getUsername());
        ((TextView)findView(R.id.txtDownloadInfoPassword)).setText(backend.getPassword());
        TextView txtSecondaryInfo =findView(R.id.txtDownloadInfoSecondaryDevice);
        View accountPanel = findView(R.id.txtDownloadInfoAccountPanel);
        if (secondaryDevice==null) {
            removeButton.setVisibility(View.GONE);
            txtSecondaryInfo.setVisibility(View.GONE);
            accountPanel.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.VISIBLE);
            txtSecondaryInfo.setVisibility(View.VISIBLE);
            accountPanel.setVisibility(View.GONE);
            txtSecondaryInfo.setText(String.format(getString(R.string.download_info_secondary_device),secondaryDevice.getName()));
        }
    }

    /**
     * The device read after removal replaces secondaryDevice, so a null result switches the panel
     * to the account view on refresh.
     */
    private void removeSecondaryDevice() {
        new ResultTask<Device>() {

            @Override
            public Device runInBackground() throws Exception {
                backend.removeDevice(secondaryDevice.getId());
                return backend.getDevice();
            }

            @Override
            public void onSuccess(Device device) {
                secondaryDevice = device;
                refresh();
            }
        }.execute();
    }

    /**
     * If encoding fails, the stack trace is printed and the null bitmap clears the image.
     */
    private void showQrCode() {
        ImageView imgCode = findView(R.id.imgDownloadCode);
        Bitmap bmp=null;
        try {
            bmp = AndroidUtils.generateQrCode(Backend.downloadCode);
        } catch (WriterException w) {
            w.printStackTrace();
        }
        imgCode.setImageBitmap(bmp);
    }

    @Override
    public void close() {
        super.close();
        if (closeCallback!=null)
            closeCallback.onPositive();
    }

    /**
     * closeCallback is stored after the panel becomes visible. refresh passes the current callback
     * back in, so it is kept across rebuilds.
     */
    public void show(Device secondaryDevice, ActionCallback closeCallback) {
        this.secondaryDevice = secondaryDevice;
        fillInfo();
        showQrCode();
        getRootView().setVisibility(View.VISIBLE);
        this.closeCallback = closeCallback;
        closeButton.requestFocus();
    }

    private void refresh() {
        show(secondaryDevice,closeCallback);
    }

    @Override
    public View getRootView() {
        return findView(R.id.downloadInfoPanel);
    }
}

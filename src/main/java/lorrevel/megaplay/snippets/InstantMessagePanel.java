/*
 * Displays a text message, with an optional QR code, in an on-screen panel that its close button
 * dismisses.
 */
package lorrevel.megaplay.snippets;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import lorrevel.corelib.AndroidUtils;
import lorrevel.corelib.Utils;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

public class InstantMessagePanel extends BasePanel {
    private final Button closeButton;

    public InstantMessagePanel(MainActivity activity) {
        super(activity);
        closeButton = findView(R.id.btnInstantMessageClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private void setMessageText(String text) {
        TextView txtMessage = findView(R.id.txtInstantMessage);
        txtMessage.setText(text);
    }

    /**
     * An empty code or an encoding failure leaves bmp null, which hides the image instead of
     * leaving the previous one visible.
     */
    private void showCode(String qrCode) {
        ImageView imgCode = findView(R.id.imgInstantMessageCode);
        Bitmap bmp=null;
        try {
            if (!Utils.isEmpty(qrCode))
                bmp = AndroidUtils.generateQrCode(qrCode);
        } catch (WriterException w) {
            w.printStackTrace();
        }
        if (bmp!=null) {
            imgCode.setImageBitmap(bmp);
            imgCode.setVisibility(View.VISIBLE);
        } else {
            imgCode.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the text and code before making the panel visible, then moves focus to the close
     * button.
     */
    public void show(String text, String qrCode) {
        setMessageText(text);
        showCode(qrCode);
        getRootView().setVisibility(View.VISIBLE);
        closeButton.requestFocus();
    }

    @Override
    public View getRootView() {
        return findView(R.id.instantMessagePanel);
    }
}

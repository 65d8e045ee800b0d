/*
 * Static Android helpers with no shared state: an OK-only alert, a blocking shell command, a
 * layout refresh, a QR bitmap built from a zxing bit matrix, the device id, and an install intent
 * for an apk served through a FileProvider. Each call stands alone, and none needs another to run
 * first.
 */
package lorrevel.corelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;

public final class AndroidUtils {
    private static final String TAG = "AndroidUtils";
    private static final int QR_SIZE = 400;

    public static void showAlert(Context context, String title, String message) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Runs a shell command line and waits for it; a failure is only logged.
     */
    public static void runCommand(String command) {
        try {
            // The line goes to sh -c, so pipes and redirections in it work; waitFor blocks the
            // calling thread until the shell exits, and the exit status is not looked at.
            Runtime.getRuntime().exec(new String[]{"sh", "-c", command}).waitFor();
        } catch (Exception e) {
            Log.e(TAG, "command failed: " + command, e);
        }
    }

    public static void refreshLayout(View view) {
        view.requestLayout();
        view.invalidate();
    }

    /**
     * A black on white QR code of the text, QR_SIZE pixels square.
     */
    public static Bitmap generateQrCode(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        // The sizes come from the matrix, not from QR_SIZE, so the pixel array always matches what
        // the encoder returned.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        // Pixels are stored row by row, the order createBitmap reads them in, and a set module
        // becomes black.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The device's id as the platform gives it to this app (Settings.Secure.ANDROID_ID).
     */
    public static String getSerial(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Opens the system installer on the apk, shared through the manifest's FileProvider with
     * the given authority.
     */
    public static void installApk(Context context, String authority, File apk) {
        // The authority must match a provider declared in the manifest whose paths cover the apk,
        // or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, authority, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting it
        // from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private AndroidUtils() {
    }
}

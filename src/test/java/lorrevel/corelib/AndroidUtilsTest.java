/*
 * Checks that AndroidUtils.generateQrCode produces a bitmap that decodes back to exactly the text
 * it was given. Robolectric supplies the Android Bitmap class on the JVM. The bitmap's pixels are
 * copied into an ARGB int array, wrapped as a ZXing RGBLuminanceSource, binarized with
 * HybridBinarizer and read by QRCodeReader. The decoded text must equal the input string.
 */
package lorrevel.corelib;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
	@Test
	public void qrCodeReadsBackAsItsText() throws Exception {
		Bitmap bitmap = AndroidUtils.generateQrCode("https://tv.example/download?code=4711");
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// The stride equals the width, so pixel (x, y) lands at index y * width + x, which is the
		// row-major layout RGBLuminanceSource reads.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		assertEquals("https://tv.example/download?code=4711", text);
	}
}

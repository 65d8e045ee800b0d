/*
 * Static bindings to native methods in the megaplay library, which the static initializer loads
 * when the class is first initialized. If the library is missing, class initialization fails with
 * UnsatisfiedLinkError.
 */
package lorrevel.megaplay;

import android.content.Context;

import java.util.Map;

public class NativeInterface {

	static {
		// This must run before any native call, which is why it sits in the static block.
		System.loadLibrary("megaplay");
	}

	public static native byte[] pduci(String c, Map<String, String> o);
	public static native String[] jsnacntn(String c, String o);
	public static native void licInit(Context context, String packageName);
	public static native void licSetLicenseInfo(String lic, long expires, String signature);
	public static native String mipersonafavorita(String p, int layer);
	public static native String mpfav(int layer);
	public static native String ctyomm(String c);
	public static native String nnhnmqpupbymdt(String c);
	public static native String cmbqtcmlqtuceicqgpe(String url, String referer);
	public static native String bb(String d);
	public static native String latrenza(Context context);
	public static native String lamejor(int layer);
	public static native String unaflor(String url, int layer);
	public static native String cmrtdt(String url, String a, String b);
	public static native String limonysal(String url, int layer);
}

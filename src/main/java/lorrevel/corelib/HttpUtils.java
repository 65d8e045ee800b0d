/*
 * Static wrapper over HttpEngine that adds a shared set of global headers to each GET, download,
 * POST and PUT request, and logs most requests to Logcat while loggingEnabled is set. Callers
 * register headers once through setHeader and removeHeader, and every later call reads that static
 * map. Methods that take extra headers merge them with the global ones, with different precedence:
 * downloadWithHeaders lets the caller's values win, while downloadToFile with headers and the post
 * and put methods let the global ones win. postForm builds a URL-encoded body and hands it to
 * postString.
 */
package lorrevel.corelib;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/*
 * Procesa llamadas y respuestas por http
 */
public final class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Static state shared by every request method; a change made through setHeader or removeHeader
     * applies to all later calls.
     */
    private static final Map<String,String> headers = new HashMap<String,String>();

    public static boolean loggingEnabled = true;

    // Indica las cabeceras globales a enviar a las llamadas http
    // Ej: user-agent, apikey de autenticacion
    public static void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public static void removeHeader(String key) {
        headers.remove(key);
    }

    public static byte[] get(String url) throws IOException {
        return HttpEngine.get(url, headers);
    }
    public static byte[] download(String url) throws IOException {
        return download(url,null);
    }
    public static byte[] download(String url,ProgressListener progress) throws IOException {
        log("Download " + url);
        return HttpEngine.download(url, headers, progress);
    }
    public static byte[] downloadWithHeaders(String url,Map<String,String> headersToUse) throws IOException {
        return downloadWithHeaders(url, headersToUse, null);
    }
    public static byte[] downloadWithHeaders(String url,Map<String,String> headersToUse,ProgressListener progress) throws IOException {
        log("Download " + url + " with headers " + headers.keySet());
        // A fresh map leaves both the caller's map and the global map unchanged; the caller's
        // entries go in last, so they replace global entries with the same key.
        Map<String,String> _headers = new HashMap<String, String>();
        _headers.putAll(headers);
        _headers.putAll(headersToUse);
        return HttpEngine.download(url, _headers, progress);
    }
    public static boolean downloadToFile(String url,File file) throws IOException {
        return downloadToFile(url,file, null);
    }
    public static boolean downloadToFile(String url,File file,ProgressListener progress) throws IOException {
        log("Download " + url);
        return HttpEngine.downloadToFile(url, headers, file, progress);
    }
    public static boolean downloadToFile(String url,File file,Map<String,String> headersToUse,ProgressListener progress) throws IOException {
        // Here the global headers go in last, so on a duplicate key the global value replaces the
        // caller's.
        Map<String,String> _headers = new HashMap<String, String>();
        _headers.putAll(headersToUse);
        _headers.putAll(headers);
        log("Download " + url + " with headers " + _headers.keySet());
        return HttpEngine.downloadToFile(url, _headers,file,progress);
    }
    public static byte[] postStream(String url, Map<String,String> headersToUse, String content_type, InputStream inputStream,long contentLength) throws IOException {
        return postStream(url, headersToUse, content_type, inputStream,contentLength, null);
    }
    public static byte[] postStream(String url, Map<String,String> headersToUse, String content_type, InputStream inputStream,long contentLength, ProgressListener progress) throws IOException {
        log("postContent " + url);
        // A null map is swapped for an empty one so the headers below can still be added.
        if(headersToUse==null) headersToUse=new HashMap<String,String>();
        // The caller's map is changed in place: global headers, Content-Type and Content-Length
        // are written into it and replace any entries with those keys.
        headersToUse.putAll(headers);
        headersToUse.put("Content-Type", content_type);
        // A negative contentLength sends no Content-Length header; e.g. -1 omits it, while 0 sends
        // "0".
        if(contentLength>=0)
        	headersToUse.put("Content-Length", ""+contentLength);
        return HttpEngine.postStream(url, headersToUse, inputStream,contentLength,progress);
    }
    public static byte[] postString(String url, Map<String,String> headersToUse, String content_type, String data) throws IOException {
        if(headersToUse==null) headersToUse=new HashMap<String,String>();
        headersToUse.putAll(headers);
        headersToUse.put("Content-Type", content_type);
        headersToUse.put("Content-Length", ""+data.length());
        return HttpEngine.postString(url, headersToUse, data);
    }
    public static byte[] postBytes(String url, Map<String,String> headersToUse, String content_type, byte[] data) throws IOException {
        if(headersToUse==null) headersToUse=new HashMap<String,String>();
        headersToUse.putAll(headers);
        headersToUse.put("Content-Type", content_type);
        // The header is the array length, so it matches the number of body bytes exactly.
        headersToUse.put("Content-Length", ""+data.length);
        return HttpEngine.postBytes(url, headersToUse, data);
    }
    public static byte[] postForm(String url, Map<String,String> headersToUse, Map<String,String> data) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Pairs are joined as key=value with & between them, in the map's iteration order; only
        // values are URL-encoded, so {q: "a b"} gives q=a+b, and an empty map gives an empty body.
        for(Map.Entry<String,String> entry:data.entrySet()) {
            String param = entry.getKey();
            String value = URLEncoder.encode(entry.getValue(),"UTF-8");
            if(sb.length()!=0) sb.append("&");
            sb.append(param);
            sb.append("=");
            sb.append(value);
        }
        log("postContent data " + sb);
        return postString(url, headersToUse, "application/x-www-form-urlencoded", sb.toString());
    }
    public static byte[] putString(String url, Map<String,String> headersToUse, String content_type, String data) throws IOException {
        if(headersToUse==null) headersToUse=new HashMap<String,String>();
        headersToUse.putAll(headers);
        headersToUse.put("Content-Type", content_type);
        headersToUse.put("Content-Length", ""+data.length());
        return HttpEngine.putString(url, headersToUse, data);
    }

    /**
     * Not instantiable; all behaviour is static.
     */
    private HttpUtils() {

    }

    /**
     * Any caller can switch off all logging by clearing the public loggingEnabled flag.
     */
    private static void log(String msg) {
        if(loggingEnabled) Log.d(TAG, msg);
    }

}

/*
 * Performs a single blocking HTTP lookup through a copy of the shared client, with an 800 ms read
 * timeout, no retry on connection failure and its own DNS resolver, then parses the JSON reply
 * into a GeoData. A non-success HTTP code or a status field other than "success" (in any case)
 * becomes an IOException; otherwise the fields are read and the "as" value is cut down to its
 * identifier.
 */
package com.alravo.core.geoip

import com.alravo.core.utils.AlternativeIpDns
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.StringCodec
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class GeoIpFetcher {

    @Throws(IOException::class)
    fun fetch(): GeoData {
        val client = HttpClientBase.instance.httpClient.newBuilder()
            .readTimeout(800, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .dns(AlternativeIpDns("203.0.113.53"))
            .build()
        val resp = client.newCall(Request.Builder().url(url).build()).execute()
        if (!resp.isSuccessful) {
            resp.close()
            throw IOException("request failed with code " + resp.code)
        }
        val json = JsonUtils.parseJsonObject(resp.body!!.string())
        if (!JsonUtils.getString(json, "status").equals("success", ignoreCase = true)) {
            throw IOException("status failed")
        }
        val continentCode = JsonUtils.getString(json, "continentCode")
        val countryCode = JsonUtils.getString(json, "countryCode")
        val isp = JsonUtils.getString(json, "isp")
        val asn = JsonUtils.getString(json, "as")
        val lat = JsonUtils.getFloat(json, "lat")
        val lon = JsonUtils.getFloat(json, "lon")
        val mobile = JsonUtils.getBoolean(json, "mobile")

        var asid: String? = null
        if (null != asn) {
            // first token of the "as" field without its two-character prefix
            val asStrArr = asn.split(" ".toRegex()).toTypedArray()
            val asStr = asStrArr[0]
            // A first token shorter than three characters, such as "AS", leaves asid null; "AS123
            // Net" yields "123".
            if (asStr.length >= 3) {
                asid = asStr.substring(2)
            }
        }
        return GeoData(continentCode, countryCode, isp, asid, lat, lon, mobile)
    }

    companion object {
        private val url: String = StringCodec.decode("")
        val instance = GeoIpFetcher()
    }
}

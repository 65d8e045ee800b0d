/*
 * Holds location and network details parsed from a lookup reply and can copy part of them into a
 * JSON map.
 */
package com.alravo.core.geoip

class GeoData(
    val continentCode: String?,
    val countryCode: String?,
    val isp: String?,
    val asn: String?,
    val lat: Float,
    val lon: Float,
    val mobile: Boolean,
) {
    /**
     * Writes only country and asn; a null value leaves its key untouched.
     */
    fun addTo(json: MutableMap<String, Any>) {
        if (null != countryCode) {
            json["country"] = countryCode
        }
        if (null != asn) {
            json["asn"] = asn
        }
    }

    override fun toString(): String {
        return "GeoData{" +
                "continentCode='" + continentCode + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", isp='" + isp + '\'' +
                ", asn='" + asn + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", mobile=" + mobile +
                '}'
    }

}

/*
 * Mutable holder for an asn and a country, both nullable.
 */
package com.alravo.core.p2p

data class RegionInfo (
    var asn: String?,
    var country: String?,
)

/*
 * Holds one peer's identity as Gson reads it from tracker JSON, with keys id, asn and country
 * filling peerId, asn and country and intermediator matched by its own field name. It is the only
 * mutable field, so it can be set after parsing.
 */
package com.alravo.core.tracking

import com.google.gson.annotations.SerializedName

data class PeerInfo(
    @SerializedName("id")
    val peerId: String? = null,
    var intermediator: String? = null,
    @SerializedName("asn")
    val asn: String? = null,
    @SerializedName("country")
    val country: String? = null
) {
    /**
     * Two peers are equal only when all four fields match, where a null field equals only another
     * null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeerInfo) return false

        if (peerId != other.peerId) return false
        if (intermediator != other.intermediator) return false
        if (asn != other.asn) return false
        if (country != other.country) return false

        return true
    }

    /**
     * Folds the four fields in order with factor 31, a null adding 0; since intermediator is a
     * var, changing it alters the hash of a peer already used as a map key or set element.
     */
    override fun hashCode(): Int {
        var result = peerId?.hashCode() ?: 0
        result = 31 * result + (intermediator?.hashCode() ?: 0)
        result = 31 * result + (asn?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Peer(id=$peerId, intermediator=$intermediator, asn=$asn, country=$country)"
    }


}

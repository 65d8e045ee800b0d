package com.alravo.core.utils

import com.google.gson.k_2

class AsLongLambda(private val element: k_2?) : () -> Long? {
    override fun invoke(): Long? {
        return element?.o()
    }
}

package com.alravo.core.utils

import com.google.gson.k_2

class AsStringLambda(private val element: k_2?) : () -> String? {
    override fun invoke(): String? {
        return element?.r()
    }
}

package com.alravo.core.utils

import com.google.gson.k_2

class AsFloatLambda(private val element: k_2?) : () -> Float? {
    override fun invoke(): Float? {
        return element?.i()
    }
}

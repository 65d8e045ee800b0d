package com.alravo.core.utils

import com.google.gson.k_2

class AsIntLambda(private val element: k_2?) : () -> Int? {
    override fun invoke(): Int? {
        return element?.j()
    }
}

package com.alravo.core.utils

import com.google.gson.k_2

internal class AsBooleanLambda(private val element: k_2?) :
    () -> Boolean? {
    override fun invoke(): Boolean? {
        return element?.e()
    }
}

/*
 * Pairs a reflected type with an optional encoded request body and an optional request object.
 */
package com.drarerex.frame.provider.network.converter.holder

import okhttp3.RequestBody
import java.lang.reflect.Type

data class RequestHolder<R>(val type: Type, val requestBody: RequestBody?, val request: R?)

/*
 * Pairs a reflected type with an optional raw response body and the non-null response object.
 */
package com.drarerex.frame.provider.network.converter.holder

import okhttp3.ResponseBody
import java.lang.reflect.Type

data class ResponseHolder(val type: Type, val responseBody: ResponseBody?, val response: Any)

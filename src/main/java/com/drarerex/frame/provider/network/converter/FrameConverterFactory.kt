/*
 * Wraps another Retrofit converter factory so that each converted request and response body can
 * pass through optional hooks. Each converter method first asks the delegate. If the delegate has
 * none, the base Converter.Factory answer is used; otherwise body converters are wrapped. The
 * response wrapper converts the body and then, when a response hook is set and the result is not
 * null, returns whatever the hook makes of a ResponseHolder with the type, raw body and parsed
 * value. The request wrapper does the same with the encoded RequestBody and a RequestHolder.
 */
package com.drarerex.frame.provider.network.converter

import com.drarerex.frame.provider.network.converter.holder.RequestHolder
import com.drarerex.frame.provider.network.converter.holder.ResponseHolder
import com.drarerex.frame.provider.widget.OnAsyncGetter
import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class FrameConverterFactory private constructor(
    private val delegate: Converter.Factory,
    private val responseGetter: OnAsyncGetter<*, ResponseHolder>?,
    private val requestGetter: OnAsyncGetter<RequestBody, RequestHolder<*>>?
) : Converter.Factory() {

    companion object {

        /**
         * Create an instance using [converterFactory] as a delegate.
         */
        @JvmStatic
        fun createWithResponseGetter(converterFactory: Converter.Factory,  g: OnAsyncGetter<*, ResponseHolder>?) : FrameConverterFactory {
            // Same as create with no request hook.
            return create(converterFactory, g)
        }

        @JvmStatic
        fun create(converterFactory: Converter.Factory,
                   g: OnAsyncGetter<*, ResponseHolder>? = null,
                   r: OnAsyncGetter<RequestBody, RequestHolder<*>>? = null): FrameConverterFactory {
            return FrameConverterFactory(converterFactory, g, r)
        }
    }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? {
        // A null from the delegate means it cannot handle this type, so no wrapper is made and the
        // base result is returned instead.
        val c = delegate
            .requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
            ?: return super.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)

        @Suppress("UNCHECKED_CAST")
        return FrameRequestBodyConverter(type, c as Converter<Any, RequestBody>, requestGetter)
    }

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        val c = delegate
            .responseBodyConverter(type, annotations, retrofit)
            ?: return super.responseBodyConverter(type, annotations, retrofit)

        return FrameResponseBodyConverter(type, c, responseGetter)
    }

    override fun stringConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<*, String>? {
        // String converters are passed through unwrapped, so no hook sees them.
        return  (delegate.stringConverter(type, annotations, retrofit) ?: super.stringConverter(type, annotations, retrofit))
    }

    private class FrameResponseBodyConverter(
        private val type: Type,
        private val responseConverter: Converter<ResponseBody, *>,
        private val responseGetter: OnAsyncGetter<*, ResponseHolder>?

    ) :  Converter<ResponseBody, Any?> {
        override fun convert(responseBody: ResponseBody): Any? {

            val g = responseGetter
            val p =  responseConverter.convert(responseBody)

            // The hook is skipped for a null parse, so it never receives a null value, and its
            // return value replaces the parsed body.
            return if(g != null && p != null) {
                @Suppress("UNCHECKED_CAST")
                val k = g as OnAsyncGetter<Any?, ResponseHolder>
                k.onGet(ResponseHolder(type, responseBody, p))
            } else {
                p
            }
        }
    }

    private class FrameRequestBodyConverter<R>(
        private val type: Type,
        private val requestBodyConverter: Converter<R, RequestBody>,
        private val requestGetter: OnAsyncGetter<RequestBody, RequestHolder<*>>?
    ) : Converter<R, RequestBody> {
        override fun convert(value: R): RequestBody? {
            val b = requestBodyConverter.convert(value)

            // When a hook is set, whatever it returns is sent as the request body in place of b.
            return if(requestGetter != null && b != null) {
                @Suppress("UNCHECKED_CAST")
                val k = requestGetter as OnAsyncGetter<RequestBody, RequestHolder<R>>
                k.onGet(RequestHolder(type, b, value))

            } else {
                b
            }
        }
    }
}

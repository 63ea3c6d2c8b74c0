/*
 * Describes one API method and runs it as a blocking form POST. query builds the URL from the
 * API's registered path and posts the params' key-value list with the shared client. doExecute
 * then parses the body with Gson into the third type argument. The API object and the return type
 * come from reflection on the subclass's AbsApiMethod type arguments, so the first argument has to
 * be a Kotlin object.
 */
package com.zalvono.svslib.core.net.api

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.zalvono.svslib.core.net.ConnectionManager
import com.zalvono.svslib.core.net.error.NoSuchApiException
import com.zalvono.sylib.syhttp3.requestBody.SyFormEncodingBuilder

import java.io.IOException
import java.lang.reflect.Type

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.allSupertypes
import kotlin.reflect.jvm.javaType

import okhttp3.Request
import okhttp3.Response

abstract class AbsApiMethod<ApiType : AbsApi, ParamsType : AbsApiMethodParams, ReturnType : Any?> {
    abstract val methodName: String
    protected abstract val apiVersion: Int
    protected open val parseJson = true

    /**
     * objectInstance is null when the first type argument is not an object, and query then throws
     * NoSuchApiException.
     */
    val api: AbsApi?
        get() = (getArgumentType(0).classifier as KClass<*>).objectInstance as AbsApi?

    val supportApiVersion: Int
        get() = api?.getSupportVersion(apiVersion) ?: AbsApi.ErrorVersion

    val isApiValid: Boolean
        get() = ConnectionManager.hasApi(api?.apiName ?: "")

    open fun preExecute(params: ParamsType) {}

    open fun onDataReady(data: ReturnType?) {}

    open fun onExecuteComplete(data: ReturnType?, params: ParamsType) {}

    fun create(params: ParamsType): ApiMethodExecutor<ApiType, ParamsType, ReturnType> {
        return ApiMethodExecutor(this, params)
    }

    @Throws(NoSuchApiException::class, IOException::class, JsonSyntaxException::class)
    open fun doExecute(params: ParamsType): ReturnType? {
        // When parseJson is false no request is sent and the result is null.
        return when {
            parseJson -> {
                // Reading the body consumes it; Gson returns null for a null body string.
                Gson().fromJson(query(params).body?.string(), returnType)
            }
            else -> null
        }
    }

    @Throws(NoSuchApiException::class, IOException::class, JsonSyntaxException::class)
    private fun query(params: ParamsType): Response {
        val targetUrl = params.targetUrl
        val url = ConnectionManager.getConvertUrl(targetUrl, api ?: throw NoSuchApiException())
        val body = SyFormEncodingBuilder()
        body.addAll(params.toList())

        // The Connection: close header asks the server not to keep the connection open.
        val request = Request.Builder().url(url).post(body.build())
                .addHeader("Connection", "close")
                .build()

        // execute blocks the calling thread until the response arrives.
        return ConnectionManager.httpClient.newCall(request).execute()
    }

    private val returnType: Type
        get() = getArgumentType(2).javaType

    private fun getArgumentType(index: Int): KType {
        // allSupertypes substitutes arguments through deeper hierarchies; for ApiInfoQuery it
        // yields ApiInfo, Params and QueryVo at indexes 0 to 2.
        val type = this::class.allSupertypes.find {
            it.classifier == AbsApiMethod::class
        }
        return type?.arguments?.get(index)?.type ?:
        throw ClassCastException("Cannot find AbsApiMethod as super class of ${this::class}")
    }
}

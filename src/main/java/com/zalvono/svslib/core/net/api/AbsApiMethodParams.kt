/*
 * Base for request parameters. It turns its own properties into form fields by reflection. prepare
 * must run before toList so that api, method and version hold the method's resolved values. toList
 * then sends those three plus each public property the subclass allows, as name and toString
 * value.
 */
package com.zalvono.svslib.core.net.api

import com.zalvono.svslib.core.net.ConnectionManager
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair

import java.lang.reflect.Modifier
import java.net.URL

import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaGetter

@Suppress("PropertyName", "unused", "UNCHECKED_CAST")
abstract class AbsApiMethodParams {
    protected var version: Int = 0
    protected var api: String = ""
    protected var method: String = ""

    /**
     * Default is taken from ConnectionManager.url when the instance is created; later changes to
     * that URL do not follow.
     */
    open var targetUrl: URL = ConnectionManager.url
        protected set
    open val dsId: Int = 0
    fun prepare(method: AbsApiMethod<*, *, *>) {
        this.api = method.api?.apiName ?: ""
        this.method = method.methodName
        this.version = method.supportApiVersion
    }

    fun toList(): ArrayList<BasicKeyValuePair> = ArrayList<BasicKeyValuePair>().apply {

        this@AbsApiMethodParams::class.memberProperties
            .filter {
                isFieldAccessible(it) && isFieldAllowed(it)
            }
            .forEach {
                add(BasicKeyValuePair(
                    it.name,
                    (it.call(this@AbsApiMethodParams)).toString()
                ))
            }

    }

    protected open fun isFieldAllowed(property: KProperty1<*, *>): Boolean = true

    /**
     * api, method and version are protected, so they are made accessible before being read.
     * targetUrl and dsId are never sent. Any other property is sent only if it has a public Java
     * getter.
     */
    private fun isFieldAccessible(property: KProperty1<*, *>) =
        when (property.name) {
            "api", "method", "version" -> true.also { property.isAccessible = true }
            "targetUrl", "dsId" -> false
            else -> property.javaGetter?.modifiers?.let { Modifier.isPublic(it) } ?: false
        }

    override fun toString() = "$api : $method - v$version ${getParamString()}"

    private fun getParamString(): String {
        return toList().map {
            "${it.first}: ${it.second}"
        }.joinToString(prefix = "[", postfix = "]")
    }

}

/*
 * Declares two hooks, one for an Application and one for adding an interceptor to a SyHttpClient.
 */
package com.zalvono.livecam.utils

import android.app.Application
import com.zalvono.sylib.syhttp3.SyHttpClient

interface StethoInterface {
    fun install(application: Application)

    fun addInterceptor(client: SyHttpClient)
}

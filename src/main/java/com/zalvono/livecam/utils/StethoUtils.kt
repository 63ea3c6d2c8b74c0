/*
 * Implements StethoInterface with empty bodies, so install and addInterceptor both do nothing when
 * called.
 */
package com.zalvono.livecam.utils

import android.app.Application
import com.zalvono.sylib.syhttp3.SyHttpClient

object StethoUtils : StethoInterface {
    override fun install(application: Application) {
    }

    override fun addInterceptor(client: SyHttpClient) {
    }
}

/*
 * Holds the process-wide context and sets up the HTTP client. prepare must run before context is
 * read, because the lateinit property throws until then. It also enables hole punching, disables
 * QuickConnect logging and clears the relay records.
 */
package com.zalvono.svslib.core.model

import android.annotation.SuppressLint
import android.content.Context
import com.zalvono.sylib.syhttp3.SyHttpClient
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylib.syhttp3.util.QuickConnectUtil
import java.net.URL

@SuppressLint("StaticFieldLeak")
object SVSManager {

    // CLASS FINALS
    private const val TIME_OUT = 30

    lateinit var context: Context
        private set

    // CLASS VARIABLES
    private val url: URL? = null

    fun prepare(context: Context) {
        this.context = context
        SyHttpClient.setContext(this.context)
        SyHttpClient.setUseHolePunch(this.context, true)
        QuickConnectUtil.setEnableLog(false)
        RelayUtil.clearAllRelayRecords()
    }

    fun reset() {
    }

}

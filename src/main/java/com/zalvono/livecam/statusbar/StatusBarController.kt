/*
 * Keeps a single status bar in step with the websocket connection state. After init registers it
 * with CommuWebsocket (quit removes it), socket states are mapped onto StatusType. Every change to
 * statusType, isInCameraPage or forceHideStatusBar re-runs showHideStatusBar, which sets the bar
 * text and shows or hides it. Nothing happens until statusBar is assigned. A shown bar's view-more
 * click opens a dialog about the status.
 */
package com.zalvono.livecam.statusbar

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import android.view.View
import com.neovisionaries.ws.client.WebSocketState
import com.zalvono.livecam.R
import com.zalvono.livecam.accountsettings.AccountSettingsActivity
import com.zalvono.livecam.utils.NetworkUtils
import com.zalvono.livecam.websockets.CommuWebsocket
import com.zalvono.svslib.core.define.TAG

object StatusBarController : CommuWebsocket.ConnectionChangeListener, TAG {

    var statusBar: CameraStatusBar? = null
    var isInCameraPage = false
        set(value) {
            field = value
            showHideStatusBar()
        }

    var forceHideStatusBar = false
        set(value) {
            field = value
            showHideStatusBar()
        }

    /**
     * Assigning the same value returns early, so repeated OPEN events do not refresh the bar. The
     * other two setters refresh on every assignment.
     */
    var statusType: StatusType = StatusType.NORMAL
        set(value) {
            if (field == value) {
                return
            }
            field = value
            Log.i(TAG(), "status set to ${value.name}")
            showHideStatusBar()
        }

    /**
     * resId is the dialog message; the shorter bar text is picked separately in showHideStatusBar.
     */
    enum class StatusType(val resId: Int) {
        NORMAL(0),
        DISCONNECT(R.string.error_network_not_available),
        WRONG_PASSWORD(R.string.error_connect_with_wrong_password),
        QUICK_CONNECT_TUNNEL(R.string.error_block_quickconnet_relay_mode),
        UPLOAD_EDGE_FAILED(R.string.error_upload_edge_recording_reason),
    }

    override fun onChange(state: WebSocketState) {
        when (state) {
            // Only OPEN and CLOSED change the status. OPEN replaces any earlier status,
            // WRONG_PASSWORD included, with NORMAL or QUICK_CONNECT_TUNNEL.
            WebSocketState.OPEN -> statusType = if (NetworkUtils.isQuickConnFromTunnel()) {
                StatusType.QUICK_CONNECT_TUNNEL
            } else {
                StatusType.NORMAL
            }
            WebSocketState.CLOSED -> statusType = StatusType.DISCONNECT
            else -> {
                // do nothing
            }
        }
    }

    fun init() {
        CommuWebsocket.getInstance().addConnectionChangeListener(this)
    }

    fun quit() {
        CommuWebsocket.getInstance().removeConnectionChangeListener(this)
    }

    private fun showHideStatusBar() {
        val statusBar = statusBar ?: return

        // DISCONNECT and QUICK_CONNECT_TUNNEL share the generic connection failed text.
        val resId = when (statusType) {
            StatusType.WRONG_PASSWORD -> R.string.error_connect_expired
            StatusType.UPLOAD_EDGE_FAILED -> R.string.error_upload_edge_recording
            else -> R.string.error_conn_failed
        }
        statusBar.setText(resId)

        // the quick connect tunnel warning is only shown on the camera page
        val hideStatusBarForReusability = !isInCameraPage && statusType == StatusType.QUICK_CONNECT_TUNNEL
        if (!forceHideStatusBar &&
            statusType != StatusType.NORMAL &&
            !hideStatusBarForReusability
        ) {
            statusBar.post {
                // statusType is read at click time, so the dialog reflects the status at that
                // moment. A click from a non-Activity context does nothing.
                statusBar.setViewMoreClickListener(View.OnClickListener { v ->
                    val activity = v.context as? Activity ?: return@OnClickListener

                    val dialogBuilder = AlertDialog.Builder(activity)
                        .setMessage(statusType.resId)

                    if (statusType == StatusType.WRONG_PASSWORD) {
                        // Only WRONG_PASSWORD offers a button leading to AccountSettingsActivity;
                        // other statuses get a plain OK.
                        dialogBuilder.setPositiveButton(R.string.str_open_settings) { _, _ ->
                            activity.startActivity(Intent(activity, AccountSettingsActivity::class.java))
                        }
                    } else {
                        dialogBuilder.setPositiveButton(android.R.string.ok, null)
                    }
                    dialogBuilder.create().show()
                })
                statusBar.showDisconnectBar()
            }
        } else {
            statusBar.post { statusBar.hideDisconnectBar() }
        }
    }
}

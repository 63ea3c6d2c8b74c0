/*
 * Singleton that owns at most one player for incoming two-way audio. The first write switches it
 * on, and the websocket leaving the OPEN state switches it off. Each switch creates or releases
 * the player and refreshes the camera fragment's audio icon.
 */
package com.zalvono.livecam.audioout

import com.neovisionaries.ws.client.WebSocketState
import com.zalvono.livecam.services.CameraService
import com.zalvono.livecam.utils.SynoUtils
import com.zalvono.livecam.websockets.CommuWebsocket

object AudioOutManager {

    init {
        CommuWebsocket.getInstance().addConnectionChangeListener { state ->
            if (state !=  WebSocketState.OPEN) {
                isEnabled = false
            }
        }
    }

    private var player: AudioOutPlayer? = null

    var isEnabled = false
        set(value) {
            // Ignoring repeated values stops a second player from starting and avoids needless
            // icon refreshes.
            if (field == value)
                return

            field = value
            if (field && player == null) {
                player = AudioOutPlayer().also(AudioOutPlayer::play)
            } else if (!field) {
                player?.release()
                player = null
            }
            updateIconStatus()
        }

    private val isValid get() = CameraService.isEnabled() && isEnabled

    fun write(data: String, size: Int) {
        if (!isEnabled)
            isEnabled = true

        if (isValid)
            player?.write(data, size)
    }

    fun updateIconStatus() = SynoUtils.getCameraFragment()?.setTwoWayAudioIconVisible(isValid)
}

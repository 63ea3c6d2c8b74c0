/*
 * Blurs bitmaps on a pool of four threads. Each task scales the input down, borrows a RenderScript
 * context and blur script from a shared pool, and blurs the scaled bitmap in place. It then
 * returns the pair and hands the result to the listener on the worker thread. Pairs are built only
 * when the pool is empty and are kept for reuse, never destroyed.
 */
package com.zalvono.svslib.core.util

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.zalvono.svslib.core.model.SVSManager
import java.util.ArrayDeque
import java.util.concurrent.Executors

/**
 * Blurs bitmaps in background threads and reuses pooled RenderScript resources.
 * Note: Not general purpose class.
 */
class BlurExecutor {
    private val executor = Executors.newFixedThreadPool(4)
    private var resPool: ResourcePool

    fun execute(bitmap: Bitmap, listener: (Bitmap) -> Unit) {
        executor.execute(object : Runnable {
            override fun run() {
                val bitmap = createScaledInput(bitmap)
                val res: BlurResource = resPool.poll()

                var tmpIn: Allocation? = null
                var tmpOut: Allocation? = null
                try {
                    tmpIn = Allocation.createFromBitmap(res.rsScript, bitmap)
                    tmpOut = Allocation.createTyped(res.rsScript, tmpIn.type)
                    res.brScript.setInput(tmpIn)
                    res.brScript.forEach(tmpOut)
                    tmpOut.copyTo(bitmap)
                } finally {
                    tmpIn?.destroy()
                    tmpOut?.destroy()
                    resPool.offer(res)
                }
                listener(bitmap)
            }
        })
    }

    private fun createScaledInput(bitmap: Bitmap): Bitmap {
        // Scales to a fixed width of 120 pixels, keeping the aspect ratio
        return Bitmap.createScaledBitmap(bitmap, 120, 120 * bitmap.height / bitmap.width, false)
    }

    class ResourcePool {
        private val pool = ArrayDeque<BlurResource>()

        fun poll(): BlurResource {
            synchronized(pool) {
                // Builds a new pair while holding the lock, so other polls wait meanwhile.
                return pool.poll() ?: return BlurResource()
            }
        }

        fun offer(res: BlurResource) {
            synchronized(pool) {
                pool.offer(res)
            }
        }
    }

    class BlurResource {
        val rsScript: RenderScript
        val brScript: ScriptIntrinsicBlur

        init {
            rsScript = RenderScript.create(SVSManager.context, RenderScript.ContextType.NORMAL)
            // U8_4 means four bytes per pixel, matching ARGB_8888 bitmaps.
            brScript = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript))
            brScript.setRadius(1f)
        }
    }

    init {
        resPool = ResourcePool()
    }
}

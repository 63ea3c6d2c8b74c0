/*
 * Collects stateless helpers that resolve resources, permissions and strings through
 * SVSManager.context, find the Activity behind a view or context, test touches against views, and
 * rework timeline data in place. The timeline helpers take Vector lists of TimelineActionModel and
 * TimelineRecModel and mutate both the lists and the Date objects inside their models.
 * reorganizeActionData runs the merge before linking, since linking walks the merged, sorted
 * actions against sorted recordings. String formatting replaces numbered tokens built from
 * FORMAT_TOKEN, such as {0} and {1}, with the given arguments.
 */
package com.zalvono.svslib.core.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.zalvono.svslib.core.model.SVSManager
import com.zalvono.svslib.core.model.TimelineActionModel
import com.zalvono.svslib.core.model.TimelineRecModel
import com.zalvono.svslib.core.vos.rec.SVSRecListVo

import java.util.Date
import java.util.Locale
import java.util.Vector

import kotlin.math.ceil

object SVSUtils {

    // ------------------------------------------------------------------------
    // parsing and decoding
    // ------------------------------------------------------------------------
    fun parseRecVoId(data: SVSRecListVo.SVSRecsVo.SVSRecVo): Int {
        // Takes the part after the first colon when one is present, so "cam:12" gives 12 and "12"
        // gives 12. Any id whose chosen part is not an integer, such as "cam:" or "a:b:3", falls
        // to -1.
        return try {
            if (!data.id.contains(":")) {
                data.id.toInt()
            } else {
                // Id in the form "prefix:id"
                data.id.split(":")[1].toInt()
            }
        } catch (ex: Exception) {
            -1
        }
    }

    /**
     * Returns null for empty input, for content Base64 rejects, for an empty decode, and whenever
     * BitmapFactory cannot build a bitmap from the bytes.
     */
    fun decodeBase64ToBitmap(base64: String): Bitmap? {
        if (TextUtils.isEmpty(base64)) return null
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            if (bytes != null && bytes.isNotEmpty()) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (ex: IllegalArgumentException) {
            // Invalid Base64 content, return null
        }
        return null
    }

    // ------------------------------------------------------------------------
    // get static resources
    // ------------------------------------------------------------------------
    fun getColor(colorId: Int): Int {
        return ContextCompat.getColor(SVSManager.context, colorId)
    }

    /**
     * Rounds the pixel size up, so 10.2px becomes 11.
     */
    fun getDimension(dimensionId: Int) =
        ceil(SVSManager.context.resources.getDimension(dimensionId)).toInt()

    @JvmOverloads
    fun getBitmap(bitmapId: Int, options: BitmapFactory.Options? = null): Bitmap? {
        return BitmapFactory.decodeResource(SVSManager.context.resources, bitmapId, options)
    }

    // ------------------------------------------------------------------------
    // get activity and derived resources
    // ------------------------------------------------------------------------
    fun getActivity(view: View?): Activity? {
        return getActivity(view?.context)
    }

    /**
     * Unwraps ContextWrapper layers through baseContext until an Activity appears. A null input,
     * or a chain ending in a context that is not a wrapper, yields null.
     */
    fun getActivity(inputContext: Context?): Activity? {
        var context = inputContext ?: return null
        while (context !is Activity) {
            if (context is ContextWrapper) {
                context = context.baseContext
            } else {
                return null
            }
        }
        return context
    }

    /**
     * Reads the orientation from Resources.getSystem() rather than from SVSManager.context.
     */
    fun getOrientation(): Int {
        return Resources.getSystem().configuration.orientation
    }

    fun isPortrait() = getOrientation() == Configuration.ORIENTATION_PORTRAIT

    fun isPortrait(config: Configuration?): Boolean {
        return config != null && Configuration.ORIENTATION_PORTRAIT == config.orientation
    }

    /**
     * Treats an activity as usable only while it exists and is neither finishing nor destroyed.
     */
    fun isActivityLegal(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !activity.isDestroyed
    }

    fun isTouchOnView(event: MotionEvent, target: View?): Boolean {
        return isTouchOnView(
            event.x.toInt(),
            event.y.toInt(),
            target
        )
    }

    /**
     * getHitRect gives the view's bounds in its parent's coordinates, so x and y must be in the
     * parent's space too.
     */
    fun isTouchOnView(x: Int, y: Int, target: View?): Boolean {
        return if (target != null) {
            val rect = Rect()
            target.getHitRect(rect)
            rect.contains(x, y)
        } else {
            false
        }
    }

    // ------------------------------------------------------------------------
    // others
    // ------------------------------------------------------------------------
    fun getString(stringId: Int) = SVSManager.context.resources.getString(stringId)

    /**
     * Fills numbered tokens in the resource string, so "{0} of {1}" with "3" and "5" gives "3 of
     * 5".
     */
    fun getSynoString(stringId: Int, vararg args: String?): String {
        return formatSynoString(getString(stringId), *args)
    }

    /**
     * Returns a CharSequence built by TextUtils.replace rather than a plain String.
     */
    fun getSynoString(stringId: Int, vararg args: CharSequence?): CharSequence {
        return formatSynoString(
            getString(stringId) as CharSequence, *args
        )
    }

    private fun formatSynoString(targetString: String, vararg args: String?): String {
        var retStr = targetString
        for (i in args.indices) {
            val replacement = args[i]
            val token = String.format(Locale.ROOT, FORMAT_TOKEN, i)
            // Replacement runs in index order, and each pass replaces every occurrence of its
            // token.
            retStr = retStr.replace(token, replacement!!)
        }
        return retStr
    }

    private fun formatSynoString(targetString: CharSequence, vararg args: CharSequence?): CharSequence {
        // Builds parallel token and replacement arrays so that TextUtils.replace can swap all
        // tokens in one call.
        val targets = Array(args.size) { "" }
        val replacements = Array<CharSequence?>(args.size) { "" }
        args.forEachIndexed { i, arg ->
            val token = String.format(Locale.ROOT, FORMAT_TOKEN, i)
            targets[i] = token
            replacements[i] = arg
        }
        return TextUtils.replace(targetString, targets, replacements)
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(SVSManager.context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Stops at the first missing permission; an empty array counts as all granted.
     */
    fun hasPermissions(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (!hasPermission(permission)) {
                return false
            }
        }
        return true
    }

    /**
     * Formats the version name, a dash and the version code padded to three digits, so name 2.1
     * with code 7 gives "2.1-007". An unknown package gives an empty string.
     */
    val appVersionString: String get() {
        try {
            val packageInfo = SVSManager.context.packageManager.getPackageInfo(SVSManager.context.packageName, 0)
            return String.format("${packageInfo.versionName}-%03d", packageInfo.versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        }
    }

    /**
     * Cuts the window from start to stop out of every action in place. With a window of 10..20, an
     * action 12..18 is removed, 5..15 becomes 5..10, 15..30 becomes 20..30, and 5..25 is split
     * into 5..10 plus a new 20..25 added at the end.
     */
    fun cropActionData(
        start: Date,
        stop: Date,
        timelineModelList: Vector<TimelineActionModel>
    ) {
        // New pieces are collected separately and added only after the loop, since adding to the
        // Vector while iterating over it would break the iterator.
        val newData = Vector<TimelineActionModel>()
        timelineModelList.removeAll { model: TimelineActionModel -> model.startDate.time >= start.time && model.stopDate.time <= stop.time }

        for (model in timelineModelList) {
            if (model.startDate.before(start) && model.stopDate.after(stop)) {
                newData.add(TimelineActionModel(model.recModel, stop, model.stopDate))
                model.stopDate.time = start.time
            } else if (model.stopDate.time <= stop.time && model.stopDate.time >= start.time) {
                model.stopDate.time = start.time
            } else if (model.startDate.time >= start.time && model.startDate.time <= stop.time) {
                model.startDate.time = stop.time
            }
        }
        timelineModelList.addAll(newData)
    }

    fun reorganizeActionData(
        timelineRecModelList: Vector<TimelineRecModel>,
        timelineActionModelList: Vector<TimelineActionModel>
    ) {
        mergeActionData(timelineActionModelList)
        linkActionToRec(timelineRecModelList, timelineActionModelList)
    }

    /**
     * Merges overlapping or touching actions after sorting, relying on the sort to put earlier
     * starts first, so 0..10, 10..15 and 20..30 become 0..15 and 20..30. The surviving earlier
     * model takes each later one's end through maxOf, so a contained action never shortens it.
     */
    private fun mergeActionData(timelineActionModelList: Vector<TimelineActionModel>) {
        if (timelineActionModelList.isEmpty()) return

        timelineActionModelList.sort()
        var previous = timelineActionModelList[0]
        val iterator = timelineActionModelList.iterator()
        // Skips the first element, which is already held as previous.
        iterator.next()
        while (iterator.hasNext()) {
            val current = iterator.next()
            if (previous.stopDate.time >= current.startDate.time) {
                previous.stopDate.time = maxOf(previous.stopDate.time, current.stopDate.time)
                // Removing through the iterator keeps the iteration valid.
                iterator.remove()
            } else {
                previous = current
            }
        }
    }

    /**
     * Pairs each sorted action with the first recording, from the current index on, whose isCover
     * accepts the action's start date. The index never moves back, so both lists must be sorted in
     * matching order.
     */
    private fun linkActionToRec(
        timelineRecModelList: Vector<TimelineRecModel>,
        timelineActionModelList: Vector<TimelineActionModel>
    ) {
        timelineRecModelList.sort()
        timelineActionModelList.sort()
        var recCount = 0
        for (timelineAction in timelineActionModelList) {
            while (recCount < timelineRecModelList.size && !timelineRecModelList[recCount].isCover(timelineAction.startDate)) {
                ++recCount
            }
            if (recCount >= timelineRecModelList.size) {
                Log.e("linkActionToRec", "Action data could not find corresponding recording, timelineAction startDate: " + timelineAction.startDate)
                // Once no recording covers an action, the remaining actions are left without a
                // recording rather than searched again.
                break
            }
            timelineAction.recModel = timelineRecModelList[recCount]
        }
    }

    /**
     * An empty grantResults array returns true.
     */
    fun isAllPermissionGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    private const val FORMAT_TOKEN = "{%d}"
}

/*
 * Small Android helpers: building android.resource URIs, converting dp to pixels, parsing JSON
 * objects to null on failure, and rounding floats to an even integer.
 */
package com.elmerio.faceswap.videoeditor.util

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.TypedValue
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

fun Resources.getUri(
    resourceId: Int
): Uri = Uri.Builder()
    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
    // composes a Uri of the form android.resource://<package>/<type>/<entry name>
    .authority(getResourcePackageName(resourceId))
    .appendPath(getResourceTypeName(resourceId))
    .appendPath(getResourceEntryName(resourceId))
    .build()

fun getAnyResourceUri(resourceId: Int): Uri =
    Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority("com.elmerio.faceswap.videoeditor")
        .path(resourceId.toString()).build()

fun dpToPx(context: Context, dp: Int): Int {
    // toInt truncates, so 1dp at density 1.5 gives 1px.
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}

@JvmName("dpToPxOf")
fun Context.dpToPx(dp: Int): Int = dpToPx(this, dp)

fun String.toJSONObjectOrNull(): JSONObject? =
        try {
            JSONObject(this)
        } catch (ex: JSONException) {
            // Only JSONException becomes null; text such as "[1]" also gives null, because it is
            // not an object.
            null
        }

fun Float.roundToEven(): Int {
    val roundedFloat = roundToInt()
    // Rounds to the nearest integer, then moves odd results up by one: 2.4f→2, 2.6f→3→4,
    // -2.6f→-3→-2.
    return if ((roundedFloat and 1) == 1) {
        roundedFloat + 1
    } else {
        roundedFloat
    }
}

@JvmName("roundToEvenOf")
fun roundToEven(x: Float): Int = x.roundToEven()

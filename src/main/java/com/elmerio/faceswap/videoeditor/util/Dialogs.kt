/*
 * Builds AlertDialogs as extension functions on Activity, and each Fragment twin forwards to the
 * fragment's host activity. In most dialogs, cancelling by back press or touching outside runs the
 * same callback as the dismissive button, so one callback fires whichever way the dialog closes.
 * The retry-only dialog cannot be cancelled. The host-first top-level functions show the same
 * dialogs with the host passed as an ordinary parameter. The update dialog opens the store listing
 * through openGooglePlay before it runs its callback.
 */
package com.elmerio.faceswap.videoeditor.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.elmerio.faceswap.videoeditor.R

/**
 * Both the OK button and a cancel run onOk, so onOk runs once whichever way the user leaves the
 * dialog.
 */
fun Activity.dialogOk(title: Int, message: Int, onOk: () -> Unit) =
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_ok) { dialog, which -> onOk() }
        .setOnCancelListener { onOk() }
        .create()
        .show()

/**
 * If the fragment is not attached, activity is null, so no dialog appears and onOk is never
 * called.
 */
fun Fragment.dialogOk(title: Int, message: Int, onOk: () -> Unit) {
    activity?.let { it.dialogOk(title, message, onOk) }
}

fun Activity.dialogCancelOk(title: Int, message: Int, onCancel: () -> Unit, onOk: () -> Unit) =
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_ok) { dialog, which -> onOk() }
        .setNegativeButton(R.string.dialog_cancel) { dialog, which -> onCancel() }
        .setOnCancelListener { onCancel() }
        .create()
        .show()

fun Fragment.dialogCancelOk(title: Int, message: Int, onCancel: () -> Unit, onOk: () -> Unit) {
    activity?.let { it.dialogCancelOk(title, message, onCancel, onOk) }
}

/**
 * The title and message are fixed. setCancelable(false) blocks back press and outside touch, so
 * Retry and onRetry are the only way out.
 */
fun Activity.dialogRetry(onRetry: () -> Unit) =
    AlertDialog.Builder(this)
        .setTitle(R.string.dialog_oops)
        .setMessage(R.string.dialog_smth_went_wrong)
        .setPositiveButton(R.string.dialog_retry) { dialog, which -> onRetry() }
        .setCancelable(false)
        .create()
        .show()

fun Fragment.dialogRetry(onRetry: () -> Unit) {
    activity?.let { it.dialogRetry(onRetry) }
}

fun Activity.dialogCancelRetry(title: Int, message: Int, onCancel: () -> Unit, onRetry: () -> Unit) =
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(R.string.dialog_cancel) { dialog, which -> onCancel() }
        .setPositiveButton(R.string.dialog_retry) { dialog, which -> onRetry() }
        .setOnCancelListener { onCancel() }
        .create()
        .show()

fun Fragment.dialogCancelRetry(title: Int, message: Int, onCancel: () -> Unit, onRetry: () -> Unit) {
    activity?.let { it.dialogCancelRetry(title, message, onCancel, onRetry) }
}

/**
 * onUpdate defaults to finish(). openGooglePlay runs first, so the store launch is requested
 * before the activity closes.
 */
fun Activity.dialogUpdate(onCancel: () -> Unit, onUpdate: () -> Unit = { finish() }) =
    AlertDialog.Builder(this)
        .setTitle(R.string.dialog_outdated_app_title)
        .setMessage(R.string.dialog_outdated_app_message)
        .setNegativeButton(R.string.dialog_cancel) { dialog, which -> onCancel() }
        .setPositiveButton(R.string.dialog_outdated_app_update) { dialog, which -> openGooglePlay(this@dialogUpdate); onUpdate() }
        .setOnCancelListener { onCancel() }
        .create()
        .show()

/**
 * This version has no default for onUpdate, so callers must pass one.
 */
fun Fragment.dialogUpdate(onCancel: () -> Unit, onUpdate: () -> Unit) {
    activity?.let { it.dialogUpdate(onCancel, onUpdate) }
}

fun Activity.dialogSafetyNet(onOk: () -> Unit) =
    dialogOk(R.string.dialog_safetynet_title, R.string.dialog_safetynet_message, onOk)

fun Fragment.dialogSafetyNet(onOk: () -> Unit) {
    activity?.let { it.dialogSafetyNet(onOk) }
}

// The same dialogs called with the host first.
@JvmName("dialogOkFor")
fun dialogOk(activity: Activity, title: Int, message: Int, onOk: () -> Unit): Unit = activity.dialogOk(title, message, onOk)

/**
 * The Activity and Fragment overloads share one JVM name and stay distinct on the JVM because
 * their first parameter types differ.
 */
@JvmName("dialogOkFor")
fun dialogOk(fragment: Fragment, title: Int, message: Int, onOk: () -> Unit): Unit = fragment.dialogOk(title, message, onOk)

@JvmName("dialogRetryFor")
fun dialogRetry(activity: Activity, onRetry: () -> Unit): Unit = activity.dialogRetry(onRetry)

@JvmName("dialogRetryFor")
fun dialogRetry(fragment: Fragment, onRetry: () -> Unit): Unit = fragment.dialogRetry(onRetry)

@JvmName("dialogCancelRetryFor")
fun dialogCancelRetry(activity: Activity, title: Int, message: Int, onCancel: () -> Unit, onRetry: () -> Unit): Unit =
    activity.dialogCancelRetry(title, message, onCancel, onRetry)

@JvmName("dialogCancelRetryFor")
fun dialogCancelRetry(fragment: Fragment, title: Int, message: Int, onCancel: () -> Unit, onRetry: () -> Unit): Unit =
    fragment.dialogCancelRetry(title, message, onCancel, onRetry)

/**
 * Leaves onUpdate at its default, so pressing Update also finishes the activity.
 */
@JvmName("dialogUpdateFor")
fun dialogUpdate(activity: Activity, onCancel: () -> Unit): Unit = activity.dialogUpdate(onCancel)

@JvmName("dialogUpdateFor")
fun dialogUpdate(activity: Activity, onCancel: () -> Unit, onUpdate: () -> Unit): Unit = activity.dialogUpdate(onCancel, onUpdate)

@JvmName("dialogSafetyNetFor")
fun dialogSafetyNet(activity: Activity, onOk: () -> Unit): Unit = activity.dialogSafetyNet(onOk)

/**
 * Opens this app's store listing. It uses the market link in the Play Store app if one resolves,
 * and otherwise views the web listing.
 */
fun openGooglePlay(context: Context) {
    val uri = "market://details?id=" + "com.elmerio.faceswap.videoeditor"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    val pm = context.packageManager
    var anyMarketFound = false
    // Prefer the Play Store app when it can handle the market link
    for (info in pm.queryIntentActivities(intent, 0)) {
        if (info.activityInfo.applicationInfo.packageName != "com.android.vending") continue
        val activityInfo = info.activityInfo
        val name = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
        // NEW_TASK lets startActivity work from a Context that is not an activity. CLEAR_TOP
        // removes activities that sit above an existing matching store activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Setting the component makes the intent explicit, so other apps that handle market links
        // are bypassed.
        intent.component = name
        context.startActivity(intent)
        anyMarketFound = true
        break
    }
    // Reached when no resolved activity belongs to com.android.vending, for example on a device
    // without the Play Store.
    if (!anyMarketFound) {
        val webUri = "https://play.google.com/store/apps/details?id=" + "com.elmerio.faceswap.videoeditor"
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)))
    }
}

/*
 * Defines the codes and extras key for the new-face flow, maps face-detection failures to the
 * matching dialogs, and crops a square face region out of a bitmap.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.app.Activity
import android.graphics.Bitmap
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.reface.BadPhotoQualityException
import com.elmerio.faceswap.videoeditor.reface.NoFaceException
import com.elmerio.faceswap.videoeditor.reface.SafetyNetNegativeException
import com.elmerio.faceswap.videoeditor.reface.TooManyFacesException
import com.elmerio.faceswap.videoeditor.reface.UpdateRequiredException
import com.elmerio.faceswap.videoeditor.util.dialogCancelRetry
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.dialogSafetyNet
import com.elmerio.faceswap.videoeditor.util.dialogUpdate
import kotlin.math.min

/**
 * The request and result codes share the value 1. FACE_ID is the extras key that carries the face
 * id.
 */
const val NEW_FACE_REQUEST_CODE = 1

const val NEW_FACE_RESULT_CODE = 1

const val FACE_ID = "faceId"

/**
 * For no-face, bad-quality and too-many-faces errors, the dialog's OK button calls onRetake. For
 * the safety-net and update-required errors, the dialog receives onBackendDenied. Any other
 * throwable, including null, shows a cancel/retry dialog, where cancel finishes this activity and
 * retry calls onRetake.
 */
fun Activity.showFaceErrors(
    exception: Throwable?,
    retryMessage: Int,
    onRetake: () -> Unit,
    onBackendDenied: () -> Unit
) {
    when (exception) {
        is NoFaceException -> {
            dialogOk(
                activity = this@showFaceErrors,
                title = R.string.camera_no_face_dialog_title,
                message = retryMessage
            ) {
                onRetake()
            }
        }
        is BadPhotoQualityException -> {
            dialogOk(
                activity = this@showFaceErrors,
                title = R.string.camera_bad_quality_dialog_title,
                message = retryMessage,
                onOk = onRetake
            )
        }
        is TooManyFacesException -> {
            dialogOk(
                activity = this@showFaceErrors,
                title = R.string.camera_many_faces_dialog_title,
                message = retryMessage,
                onOk = onRetake
            )
        }
        is SafetyNetNegativeException -> {
            dialogSafetyNet(this@showFaceErrors, onBackendDenied)
        }
        is UpdateRequiredException -> {
            dialogUpdate(this@showFaceErrors, onBackendDenied) {  }
        }
        else -> {
            dialogCancelRetry(
                activity = this@showFaceErrors,
                title = R.string.dialog_oops,
                message = R.string.dialog_smth_went_wrong,
                onCancel = { finish() },
                onRetry = { onRetake() }
            )
        }
    }
}

/**
 * The first bbox point is the top-left corner and the second is the bottom-right, and scale maps
 * them onto bitmap pixels. The result is the largest square centered in the box. For example, a
 * box from (100,50) to (300,350) at scale 1 is 200x300, which gives a 200-pixel square starting at
 * x 100, y 100.
 */
fun cropFace(bitmap: Bitmap, bbox: List<Array<Int>>, scale: Float): Bitmap {
    val left: Int = (bbox.get(0)[0] * scale).toInt()
    val top: Int = (bbox.get(0)[1] * scale).toInt()
    val right: Int = (bbox.get(1)[0] * scale).toInt()
    val bottom: Int = (bbox.get(1)[1] * scale).toInt()
    val width = right - left
    val height = bottom - top
    val minSize = min(width, height)
    return Bitmap.createBitmap(
        bitmap,
        left + (width - minSize) / 2,
        top + (height - minSize) / 2,
        minSize,
        minSize
    )
}

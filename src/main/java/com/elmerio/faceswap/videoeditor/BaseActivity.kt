/*
 * Shared base for the app's activities: each lifecycle callback logs a breadcrumb with the
 * subclass name, and a successful return from the buy screen becomes a thanks dialog.
 * onActivityResult sets a flag that the next onResume reads and clears, and subclasses react
 * through the two dialog hooks.
 */
package com.elmerio.faceswap.videoeditor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elmerio.faceswap.videoeditor.analytics.Analytics
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.billing.ThanksDialog
import com.elmerio.faceswap.videoeditor.util.breadcrumb

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        const val SHOW_ADS = "SHOW_ADS"
    }

    /**
     * Set in onCreate, so reading it before then throws an uninitialized-property error.
     */
    lateinit var analytics: Analytics

    /**
     * Set only by onActivityResult and cleared in onResume before the dialog shows, so one
     * purchase gives one dialog.
     */
    private var showThanksDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        breadcrumb(javaClass.simpleName, "onCreate")
        super.onCreate(savedInstanceState)
        refaceApp(this).initUI()
        analytics = Analytics.create(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the buy request with RESULT_OK is handled here; every other result goes to super.
        // The dialog waits for onResume, which runs after onActivityResult.
        if (requestCode == BuyActivity.BUY_REQUEST && resultCode == Activity.RESULT_OK) {
            showThanksDialog = true
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        breadcrumb(javaClass.simpleName, "onResume")
        super.onResume()
        transitionOverrideOnResume()
        // Cleared first so later resumes do not show the dialog again; onShowThanksDialog runs
        // before the dialog appears, and onDismissThanksDialog runs when it is dismissed.
        if (showThanksDialog) {
            showThanksDialog = false
            onShowThanksDialog()
            ThanksDialog().setOnDismissListener {
                onDismissThanksDialog()
            }.show(supportFragmentManager, null)
        }
    }

    open fun onShowThanksDialog() {}

    open fun onDismissThanksDialog() {}

    /**
     * Runs on every resume; subclasses override it to change or drop the fast fade pair.
     */
    open fun transitionOverrideOnResume() {
        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out)
    }

    override fun onPause() {
        breadcrumb(javaClass.simpleName, "onPause")
        super.onPause()
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }
}

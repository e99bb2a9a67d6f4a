/*
 * Builds the settings screen. It styles the link rows, wires up feedback, erase-data and back, and
 * then reacts to two values observed on SettingsViewModel. The purchased value switches between a
 * subscriber panel (purchase date plus a store subscription link) and the purchase buttons.
 * Erasing runs from eraseDataDialog to model.eraseData, and the erased value then opens either
 * uninstallDialog or a retry dialog that calls eraseData again.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.SafeLinkMovementMethod
import com.elmerio.faceswap.videoeditor.util.dialogCancelRetry
import com.elmerio.faceswap.videoeditor.util.openGooglePlay
import com.elmerio.faceswap.videoeditor.util.removeUnderlines
import io.intercom.android.sdk.Intercom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate. The erase and retry handlers read it later, and as a lateinit it
     * throws if read before that assignment.
     */
    private lateinit var model: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val urlClickListener = SafeLinkMovementMethod()
        // Only direct TextView children of optionsContainer are styled, and all of them share the
        // one SafeLinkMovementMethod instance.
        findViewById<LinearLayout>(R.id.optionsContainer).children.filter { it is TextView }.map { it as TextView }.forEach {
            it.removeUnderlines()
            it.movementMethod = urlClickListener
        }

        findViewById<TextView>(R.id.appVersion).text = "v.1.0.25.2"
        findViewById<TextView>(R.id.sendFeedback).setOnClickListener {
            Intercom.client().displayMessenger()
        }

        findViewById<TextView>(R.id.eraseData).setOnClickListener {
            eraseDataDialog()
        }

        findViewById<View>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        // A provider scoped to this activity returns the same SettingsViewModel after
        // configuration changes, so the observers below re-attach to retained state.
        model = ViewModelProvider(this).get(SettingsViewModel::class.java)

        model.purchased.observe(this, Observer {
            if (it) {
                findViewById<TextView>(R.id.getPro).visibility = View.GONE
                findViewById<TextView>(R.id.removeAds).visibility = View.GONE
                findViewById<TextView>(R.id.adsRemoved).visibility = View.GONE

                // Date reads the stored time as epoch milliseconds. The US-locale pattern gives a
                // full month name, a two-digit day and a four-digit year whatever the device
                // language.
                val broPurchasedTime = refaceApp(this@SettingsActivity).prefs.broSubscriptionPurchasedTime
                val broDate = Date(broPurchasedTime)
                val dateFormat = SimpleDateFormat("MMMM dd yyyy", Locale.US)
                val broDateFormatted = dateFormat.format(broDate)

                val sku: String? = refaceApp(this@SettingsActivity).billing.broPurchasedSku.value
                // Builds a Play subscriptions page URL filtered by the purchased SKU and this
                // app's package name. Tapping the subscriber row opens it with ACTION_VIEW.
                val broLink = "https://play.google.com/store/account/subscriptions?sku=$sku&package=${applicationContext.packageName}"

                findViewById<LinearLayout>(R.id.ourBro).setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(broLink)))
                }

                with(findViewById<TextView>(R.id.proSince)) {
                    text = getString(R.string.settings_pro_subtext, broDateFormatted)
                }

                findViewById<LinearLayout>(R.id.ourBro).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.getPro).visibility = View.VISIBLE
                findViewById<TextView>(R.id.removeAds).visibility = View.VISIBLE

                findViewById<TextView>(R.id.getPro).setOnClickListener { goToPurchase() }
                findViewById<TextView>(R.id.removeAds).setOnClickListener { goToPurchase() }

                // For non-subscribers, the ads-removed badge appears only when the separate
                // remove-ads flag is set. Both purchase buttons stay visible either way.
                if (refaceApp(this).billing.removeAdsPurchased)
                    findViewById<TextView>(R.id.adsRemoved).visibility = View.VISIBLE
            }
        })

        model.erased.observe(this, Observer {
            // A null result matches neither branch, so no dialog is shown.
            when (it.getContentIfNotHandled()) {
                true -> {
                    uninstallDialog()
                }
                false -> {
                    // Cancel does nothing. Retry calls eraseData again, and its result comes back
                    // through this same observer.
                    dialogCancelRetry(this, R.string.dialog_oops, R.string.dialog_smth_went_wrong, { }, {
                        model.eraseData()
                    })
                }
            }
        })
    }

    /**
     * Starts BuyActivity with the BUY_REQUEST code and a previous_screen extra of "settings". Both
     * purchase buttons share this entry point.
     */
    fun goToPurchase() {
        val intent = Intent(this, BuyActivity::class.java)
        intent.putExtra("previous_screen", "settings")
        startActivityForResult(intent, BuyActivity.BUY_REQUEST)
    }

    /**
     * Confirmation step before erasing. Only the erase button calls model.eraseData, and the
     * outcome is handled by the erased observer, not here.
     */
    private fun eraseDataDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_erase_my_data_dialog_title)
            .setMessage(R.string.settings_erase_my_data_dialog_message)
            .setPositiveButton(R.string.settings_erase_my_data_dialog_button_erase) { dialog, button -> model.eraseData() }
            .setNegativeButton(R.string.dialog_cancel) { dialog, button -> }
            .create().show()
    }

    /**
     * Shown after a successful erase. Its positive button hands off to openGooglePlay rather than
     * removing the app itself.
     */
    fun uninstallDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_erase_my_data_dialog_title)
            .setMessage(R.string.settings_erase_my_data_sent_dialog_message)
            .setPositiveButton(R.string.settings_erase_my_data_dialog_button_uninstall) { dialog, button -> openGooglePlay(this) }
            .setNegativeButton(R.string.dialog_cancel) { dialog, button -> }
            .create().show()
    }

}

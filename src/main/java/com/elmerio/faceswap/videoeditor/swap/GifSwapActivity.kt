/*
 * Base screen for showing a single Gif, which arrives in the launching intent, with a star button
 * to mark it as a favourite. Star state lives in StarViewModel, and this activity gives it the gif
 * before reading its star LiveData. The button icon follows that LiveData. A confirmation appears
 * only after the user has pressed the button.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider

import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.util.NotificationPanel
import com.google.android.material.floatingactionbutton.FloatingActionButton

abstract class GifSwapActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the intent carries no Gif under this key.
        gif = intent.getParcelableExtra("com.elmerio.faceswap.videoeditor.GIF")!!

        starModel = ViewModelProvider(this).get(StarViewModel::class.java)
        // This must come before star is read below, because star's lazy initializer uses gif.id.
        starModel.gif = gif

        starModel.star.observe(this) {
            findViewById<FloatingActionButton>(R.id.buttonStar).setImageResource(
                if (it) R.drawable.ic_star_filled else R.drawable.ic_star
            )

            // Without the starClicked check, opening an already starred gif would show the
            // confirmation on the first load from the database.
            if (it && starClicked) {
                val notificationPanel = findViewById<NotificationPanel>(R.id.notificationBar)
                notificationPanel.show(getString(R.string.swap_starred))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        findViewById<FloatingActionButton>(R.id.buttonStar).setOnClickListener {
            starClicked = true
            // While the first database value has not arrived, value is null. In that case nothing
            // is logged, and toggleStar does nothing as well.
            starModel.star.value?.let {
                if (it) {
                    analytics.logEvent("gif_favorite_remove", "id" to gif.id)
                } else {
                    analytics.logEvent("gif_favorite_add", "id" to gif.id)
                }
            }
            starModel.toggleStar()
        }
    }

    private var starClicked = false

    protected lateinit var gif: Gif
    private lateinit var starModel: StarViewModel

    companion object {
        private val TAG = GifSwapActivity::class.java.simpleName
    }
}

/*
 * Shows a purchase prompt for uploading GIFs over a looping background video. The video URL comes
 * from the app config and is passed through the app's HTTP cache proxy before playback. The buy
 * button opens BuyActivity and tags it with the screen it came from. Playback is started once the
 * view is created and again on each resume.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.refaceApp
import com.google.android.material.button.MaterialButton

class BuyToUploadGifFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_buy_to_upload_gif, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<VideoView>(R.id.videoBg).setVideoURI(
            Uri.parse(
                refaceApp().httpCache.getProxyUrl(refaceApp().config.addGifScreenVideo)
            )
        )
        // Looping is set in the prepared callback, since the MediaPlayer is only handed over once
        // the media is ready.
        requireView().findViewById<VideoView>(R.id.videoBg).setOnPreparedListener { mp ->
            mp.isLooping = true
        }
        requireView().findViewById<VideoView>(R.id.videoBg).setZOrderOnTop(false)
        requireView().findViewById<VideoView>(R.id.videoBg).start()

        requireView().findViewById<MaterialButton>(R.id.buttonBuy).setOnClickListener {
            startActivity(Intent(activity, BuyActivity::class.java).apply {
                // Tells BuyActivity that this screen opened it.
                putExtra("previous_screen", "add_gif")
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume this follows the start() in onViewCreated; on later resumes it
        // restarts playback.
        requireView().findViewById<VideoView>(R.id.videoBg).start()
    }
}

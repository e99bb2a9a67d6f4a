/*
 * Shows a GIF or MP4 clip that the user supplied, lets them pick a face for each person found in
 * it, and opens a swap screen with those picks. onCreate reads the UserGif from the launch intent,
 * sizes and starts the preview, and adds one row per person, with the person_id used both as the
 * row's view tag and as the swapMap key. Faces arrive by two paths: the view model's face
 * LiveData, and onFaceChosen from the chooser dialog. Both write into swapMap and update the row's
 * image. chosenPersonId carries the row the user tapped over to those later callbacks, and swapMap
 * must be filled in onCreate before either path runs.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserDialog
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserFragment
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.swap.BlockerDialog
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareViewModel
import com.elmerio.faceswap.videoeditor.swap.showSwapAds
import com.elmerio.faceswap.videoeditor.util.getUri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_swap_prepare.*
import java.io.Serializable

class UserGifPrepareActivity : BaseActivity(), FaceChooserFragment.Listener {

    companion object {
        val TAG: String = UserGifPrepareActivity::class.java.simpleName
        val USER_GIF_SWAPMAP = "user_gif_swapmap"
        /**
         * Fallback when the launch intent has no tenor_gif_id; in this class the id is only sent
         * to analytics.
         */
        const val DEFAULT_TENOR_GIF_ID = 999L
    }

    private lateinit var gif: UserGif
    /**
     * Empty until a face row is tapped; after that it holds that row's person id, which the face
     * observer and onFaceChosen read.
     */
    var chosenPersonId = ""
    /**
     * Maps person_id to an array holding at most one face id; an empty array means no face was
     * picked, and "Original" means the person was reset to their own face.
     */
    private lateinit var swapMap: MutableMap<String, Array<String>>
    private lateinit var model: SwapPrepareViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_swap_prepare)

        // Calling finish() inside onCreate skips onResume and onPause, so only onDestroy has to
        // cope with gif never being set.
        if (!intent.hasExtra("USER_GIF")) {
            Log.e(TAG, "no gif supplied")
            finish()
            return
        }
        buttonStar.visibility = View.GONE
        gif = intent.getParcelableExtra("USER_GIF")!!
        val constraints = ConstraintSet()
        constraints.clone(videoContainer)
        // The ratio string comes from the clip size, e.g. 480 by 270 gives "480:270", so the
        // preview keeps the clip's aspect.
        constraints.setDimensionRatio(preview.id, "${gif.width}:${gif.height}")
        constraints.applyTo(videoContainer)

        // MP4 clips play in the VideoView and loop once prepared; other clips go to the Fresco
        // drawee, which animates them itself.
        if (gif.isMp4) {
            video.setVideoURI(Uri.parse(gif.video_path))
            video.setOnPreparedListener {
                it.isLooping = true
            }
            video.start()
        } else {
            preview.controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(gif.video_path))
                .setAutoPlayAnimations(true)
                .build()
        }
        // The go button starts disabled when the stored selected face is empty or "Original".
        if (refaceApp(this).prefs.selectedFaceId == "" ||
            refaceApp(this).prefs.selectedFaceId == "Original"
        ) {
            buttonLetsGo.isEnabled = false
        }
        model = ViewModelProvider(this).get(SwapPrepareViewModel::class.java)
        buttonBack.setOnClickListener {
            finishAfterTransition()
        }
        buttonLetsGo.setOnClickListener {
            // These reads use the activity's launch intent.
            val source = intent.getStringExtra("source")
            val id = intent.getLongExtra("tenor_gif_id", DEFAULT_TENOR_GIF_ID)
            val promoAndGifsTotal = refaceApp(this).prefs.promoAndGifSwapsCount
            val blockerShown = refaceApp(this).prefs.blockerDialogShown
            val freeGifsTotal = refaceApp(this).config.adsFreeRefacesCount.toInt()
            val freeGifsPopup = refaceApp(this).config.showPreAdPopup
            val isSwapsInterstitialRequired = showSwapAds(refaceApp(this))

            var swapIntent = Intent(this, UserGifSwapActivity::class.java)
            // The blocker dialog replaces the swap only when ads are due, the dialog hasn't been
            // shown, the popup is enabled and the swap count equals the free count exactly. With 3
            // free swaps the dialog shows at count 3 but not at count 4.
            if (showSwapAds(refaceApp(this)) && !blockerShown && promoAndGifsTotal == freeGifsTotal && freeGifsPopup) {
                with(BlockerDialog()) {
                    arguments = bundleOf("previous_screen" to "ads")
                    show(supportFragmentManager, BlockerDialog.TAG)
                }
            } else {
                // Tenor clips switch to TenorGifSwapActivity and pass on whether an interstitial
                // is needed; other sources keep UserGifSwapActivity without SHOW_ADS.
                if (source == "tenor") {
                    analytics.logEvent("gif_reface", "id" to id, "source" to source)
                    swapIntent = Intent(this, TenorGifSwapActivity::class.java)
                    swapIntent.putExtra("SHOW_ADS", isSwapsInterstitialRequired)
                } else {
                    analytics.logEvent(
                        "user_gif_reface", "id" to gif.video_id, "source" to source
                    )
                }
                refaceApp(this).swapsInSession++
                // only persons that got a real face assigned are passed on
                val actuallySwappedMap =
                        swapMap.filter { it.value.isNotEmpty() && it.value[0] != "Original" }

                swapIntent.putExtra("USER_GIF", gif)
                swapIntent.putExtra("source", source)
                swapIntent.putExtra(USER_GIF_SWAPMAP, actuallySwappedMap as Serializable)
                startActivity(swapIntent)
            }
        }

        swapMap = mutableMapOf()
        for (person in gif.persons) {
            val personView = layoutInflater.inflate(
                R.layout.multiple_faces,
                facesPreviewContainer, false
            ) as ViewGroup

            val gifFace: ImageView = personView.findViewById<CircleImageView>(R.id.gifFace)
            val swapFace: ImageView = personView.findViewById<CircleImageView>(R.id.face)
            val person_id = person.person_id
            // Starting every person with an empty array makes the filters treat them as unswapped
            // until a face is set.
            swapMap[person_id] = emptyArray()
            // The tag lets the observer and onFaceChosen find this row with findViewWithTag.
            personView.tag = person_id
            Picasso.get().load(person.preview_url).placeholder(R.drawable.circle_grey).noFade().into(gifFace)
            swapFace.setOnClickListener {
                analytics.logEvent("gif_chageface")
                chosenPersonId = person_id
                // The current face, or null when none has been picked, is passed so the dialog can
                // highlight it.
                val curSwapFaceId = swapMap[person_id]?.firstOrNull()
                with(FaceChooserDialog()) {
                    arguments = bundleOf(
                        "highlight_face_id" to curSwapFaceId,
                        "persons_count" to gif.persons.size,
                        "target_version" to refaceApp(this@UserGifPrepareActivity).config.faceVersions.gifs
                    )
                    show(supportFragmentManager, null)
                }
            }
            facesPreviewContainer.addView(personView)
        }
        // Before any row is tapped, an emitted face is assigned to the first person's row; after
        // that it goes to the tapped row. "Original" shows the add-face drawable instead of a face
        // image.
        model.face.observe(this, Observer { face ->
            val person_id = gif.persons[0].person_id
            val matchedView = facesPreviewContainer.findViewWithTag<View>(person_id)
            var curImage: CircleImageView? = matchedView?.findViewById(R.id.face)
            if (chosenPersonId != "") {
                val chosenView = facesPreviewContainer.findViewWithTag<View>(chosenPersonId)
                curImage = chosenView.findViewById(R.id.face)
                swapMap[chosenPersonId] = arrayOf(face.id)
            } else {
                swapMap[person_id] = arrayOf(face.id)
            }
            val img = if (face.id != "Original") {
                face.imageUrl
            } else {
                resources.getUri(R.drawable.add_face).toString()
            }
            Picasso.get().load(img).noFade().into(curImage)
        })
    }

    /**
     * Restarts MP4 playback paused in onPause; GIF animation is left to Fresco.
     */
    override fun onResume() {
        super.onResume()
        if (gif.isMp4) {
            video.start()
        }
    }

    override fun onPause() {
        super.onPause()
        if (gif.isMp4) {
            video.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // gif stays unset when the activity was finished for a missing extra
        if (::gif.isInitialized && gif.isMp4) {
            video.stopPlayback()
        }
    }

    /**
     * With one person, the button state follows the chosen face alone. With several, a real face
     * enables the button, but swapMap and the row image change here only when that face equals the
     * stored selected face. Choosing "Original" resets the row and checks whether any real face is
     * left.
     */
    override fun onFaceChosen(faceId: String) {
        val curView = facesPreviewContainer.findViewWithTag<View>(chosenPersonId)
        val curImage = curView.findViewById<CircleImageView>(R.id.face)
        if (gif.persons.size == 1) {
            buttonLetsGo.isEnabled = faceId != "Original"
        } else if (gif.persons.size > 1) {
            if (faceId != "Original") {
                buttonLetsGo.isEnabled = true
                if (refaceApp(this).prefs.selectedFaceId == faceId) {
                    swapMap[chosenPersonId] = arrayOf(faceId)
                    // The row image is set once loadFace delivers the face.
                    model.loadFace(faceId).observe(this, Observer { face ->
                        Picasso.get().load(face.imageUrl).noFade().into(curImage)
                    })
                }
            } else if (faceId == "Original") {
                swapMap[chosenPersonId] = arrayOf(faceId)
                Picasso.get().load(resources.getUri(R.drawable.add_face).toString())
                    .noFade().into(curImage)
                // persons still without a swapped face
                val unswappedMap =
                        swapMap.filter { it.value.isEmpty() || it.value[0] == "Original" }
                // With 3 persons and 2 unswapped, 2 != 3 keeps the button enabled; once all 3 are
                // unswapped it is disabled.
                buttonLetsGo.isEnabled = unswappedMap.size != gif.persons.size
            }
        }
    }
}

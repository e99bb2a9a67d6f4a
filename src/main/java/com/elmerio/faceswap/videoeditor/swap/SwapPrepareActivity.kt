/*
 * Prepares a face swap for one GIF by showing its animated preview and a looping video, with one
 * tappable face slot for each person in the GIF. swapMap records, per person id, the face id
 * chosen for that slot: an empty array means no choice yet and "Original" means keep the person's
 * own face. Tapping a slot stores its person id in chosenFace before opening FaceChooserDialog,
 * and both onFaceChosen and the model.face observer read chosenFace to know which slot to update.
 * "Let's Go" shows a BlockerDialog first or goes straight to SwapActivity with only the swapped
 * entries and an ads flag.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserDialog
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserFragment
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.getUri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

class SwapPrepareActivity : GifSwapActivity(), BlockerDialog.Listener, FaceChooserFragment.Listener {

    companion object {
        val TAG: String = SwapPrepareActivity::class.java.simpleName
        val SWAPMAP = "swapmap"
    }

    private lateinit var model: SwapPrepareViewModel

    /**
     * Keyed by person_id; only the first array element is ever read as the chosen face id.
     */
    private lateinit var swapMap: MutableMap<String, Array<String>>

    /**
     * Person id of the slot tapped last; stays empty until the first tap, so the face observer
     * falls back to the first person.
     */
    private var chosenFace = ""

    private val GOOGLE_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    @Suppress("LongMethod")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_swap_prepare)
        // Sets the preview's ratio from the GIF size; a 480x270 GIF gives "480:270", so the
        // container keeps the GIF's shape.
        val constraintSet = ConstraintSet()
        val constraintLayout = findViewById(R.id.videoContainer) as ConstraintLayout
        constraintSet.clone(constraintLayout)
        constraintSet.setDimensionRatio(
            R.id.preview,
            gif.width.toString() + ":" + gif.height
        )
        constraintSet.applyTo(findViewById(R.id.videoContainer) as ConstraintLayout)

        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(ImageRequest.fromUri(gif.webp_path))
            .setAutoPlayAnimations(true)
            .build()
        findViewById<SimpleDraweeView>(R.id.preview).setController(controller)

        findViewById<VideoView>(R.id.video).setVideoURI(Uri.parse(gif.path))
        findViewById<VideoView>(R.id.video).setOnPreparedListener {
            it.isLooping = true
        }
        // Puts the video surface above the window, so it draws over the Fresco preview beneath it.
        findViewById<VideoView>(R.id.video).setZOrderOnTop(true)
        findViewById<VideoView>(R.id.video).start()

        // With no saved face, or the saved face set to "Original", there is nothing to swap yet,
        // so the button starts disabled.
        if (refaceApp(this).prefs.selectedFaceId == "" ||
            refaceApp(this).prefs.selectedFaceId == "Original"
        ) {
            findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled = false
        }
        model = ViewModelProvider(this).get(SwapPrepareViewModel::class.java)

        findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener {
            finishAfterTransition()
        }

        findViewById<MaterialButton>(R.id.buttonLetsGo).setOnClickListener {
            val source = intent.getStringExtra("source")
            analytics.logEvent(
                "gif_reface",
                "id" to gif.id,
                "source" to source
            )
            val swapsInPrefs = refaceApp(this).prefs.promoAndGifSwapsCount
            val isBlockedByDialog = refaceApp(this).prefs.blockerDialogShown
            val freeSwapsTreshold = refaceApp(this).config.adsFreeRefacesCount.toInt()
            val shouldShowPreAdPopup = refaceApp(this).config.showPreAdPopup
            // Branch order matters: the popup needs all four conditions. With a threshold of 3, 3
            // stored swaps, no earlier blocker dialog and the popup enabled, the dialog shows; at
            // 4 swaps the second branch runs goToSwap(true). After the dialog, the swap continues
            // through onAd or onDismissThanksDialog.
            when {
                showSwapAds(refaceApp(this)) &&
                        !isBlockedByDialog && swapsInPrefs == freeSwapsTreshold && shouldShowPreAdPopup -> {
                    val blockerDialog = BlockerDialog()
                    blockerDialog.arguments = bundleOf("previous_screen" to "ads")
                    blockerDialog.show(supportFragmentManager, BlockerDialog.TAG)
                }
                showSwapAds(refaceApp(this)) -> {
                    goToSwap(true)
                }
                else -> goToSwap(false)

            }
        }
        // Must be set before the loop, because addFacesView writes each person's empty entry into
        // it.
        swapMap = mutableMapOf();
        gif.persons.forEach {
            var url = ""
            if (it.preview_url.isNotEmpty()) {
                url = it.preview_url
            } else {
                url = resources.getUri(R.drawable.question_rounded).toString()
            }
            addFacesView(it.person_id, url)
        }

        // Reads gif.persons[0] before the branch, so it assumes the GIF has at least one person,
        // and it relies on the slot views added above to look up views by tag.
        model.face.observe(this, Observer { it ->
            var faceView = findViewById<LinearLayout>(R.id.facesPreviewContainer)
                .findViewWithTag<View>(gif.persons[0].person_id)
                .findViewById<CircleImageView>(R.id.face)
            if (chosenFace != "") {
                faceView = findViewById<LinearLayout>(R.id.facesPreviewContainer)
                    .findViewWithTag<View>(chosenFace)
                    .findViewById<CircleImageView>(R.id.face)
                // Overwrites any earlier choice for that slot, so each person holds at most one
                // face id.
                swapMap.put(chosenFace, arrayOf(it.id))
            } else {
                swapMap.put(gif.persons[0].person_id, arrayOf(it.id))
            }
            // "Original" has no image of its own, so the slot shows the add-face drawable instead.
            val url = if (it.id != "Original") it.imageUrl
            else resources.getUri(R.drawable.add_face).toString()
            Picasso.get().load(url).noFade().into(faceView)
        })
    }

    private fun addFacesView(id: String, url: String) {
        val newView =
            layoutInflater.inflate(
                R.layout.multiple_faces, findViewById<LinearLayout>(R.id.facesPreviewContainer),
                false
            ) as ViewGroup
        val faceView = newView.findViewById<CircleImageView>(R.id.face)
        val gifPreview = newView.findViewById<CircleImageView>(R.id.gifFace)
        // An empty array marks the slot as unchosen, so goToSwap leaves it out until a face is
        // set.
        swapMap.put(id, emptyArray())
        // The person id as tag lets onFaceChosen and the face observer find this slot with
        // findViewWithTag.
        newView.tag = id
        Picasso.get().load(url)
            .placeholder(R.drawable.circle_grey)
            .noFade()
            .into(gifPreview)
        faceView.setOnClickListener {
            analytics.logEvent("gif_chageface")
            // Set before the dialog opens, since the chooser's callback only returns a face id,
            // not the slot.
            chosenFace = id
            val currentFaceId =
                swapMap.get(id)?.elementAtOrNull(0)
            val dialog = FaceChooserDialog().apply {
                arguments = bundleOf(
                    "highlight_face_id" to currentFaceId,
                    "persons_count" to gif.persons.size,
                    "target_version" to refaceApp(this@SwapPrepareActivity).config.faceVersions.gifs
                )
            }
            dialog.show(supportFragmentManager, null)
        }
        findViewById<LinearLayout>(R.id.facesPreviewContainer).addView(newView)
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.video).start()
    }

    override fun onShowThanksDialog() {
        // Dismisses allowing state loss, so this still works if the activity has already saved its
        // state.
        val fragment = supportFragmentManager.findFragmentByTag(BlockerDialog.TAG)
        (fragment as? BlockerDialog)?.dismissAllowingStateLoss()
    }

    override fun onDismissThanksDialog() {
        goToSwap()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, which restarts playback when the activity comes back.
        findViewById<VideoView>(R.id.video).pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.video).stopPlayback()
    }

    private fun goToSwap(showAds: Boolean = false) {
        // Counts the attempt before the intent is built, including when it comes through onAd or
        // the thanks dialog.
        refaceApp(this).swapsInSession++
        // Only persons with a real (non-original) face assigned are swapped
        val actualMap = mutableMapOf<String, Array<String>>()
        // Example: {p1:[f9], p2:[], p3:["Original"]} becomes {p1:[f9]}.
        swapMap.map { entry: Map.Entry<String, Array<String>> ->
            if (entry.value.size != 0 && entry.value[0] != "Original")
                actualMap.put(entry.key, entry.value)
        }
        val swapIntent = Intent(this, SwapActivity::class.java)
        swapIntent.putExtra("com.elmerio.faceswap.videoeditor.GIF", gif)
        // mutableMapOf builds a LinkedHashMap, which is Serializable, so the cast holds at
        // runtime.
        swapIntent.putExtra(SWAPMAP, actualMap as Serializable)
        swapIntent.putExtra("SHOW_ADS", showAds)
        startActivity(swapIntent)
    }

    override fun onAd() {
        goToSwap(true)
    }

    override fun onFaceChosen(faceId: String) {
        val faceView = findViewById<LinearLayout>(R.id.facesPreviewContainer)
            .findViewWithTag<View>(chosenFace)
            .findViewById<CircleImageView>(R.id.face)
        // With one person, this branch changes only the button's state and leaves swapMap and the
        // slot image alone.
        if (gif.persons.size == 1) {
            findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled = faceId != "Original"
        } else if (gif.persons.size > 1) {
            if (faceId != "Original") {
                findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled = true
                // Here swapMap and the slot image change only when the chosen id matches the saved
                // selectedFaceId; any other real id just enables the button.
                if (refaceApp(this).prefs.selectedFaceId == faceId) {
                    swapMap.put(chosenFace, arrayOf(faceId))
                    // loadFace returns a LiveData that fills the tapped slot once the face's image
                    // URL is known; faceView is captured before the load, so a later tap on
                    // another slot does not change the target.
                    model.loadFace(faceId).observe(this, Observer { face ->
                        Picasso.get().load(face.imageUrl).noFade().into(faceView)
                    })
                }
            } else if (faceId == "Original") {
                // Storing "Original" rather than clearing the entry lets goToSwap and the count
                // below treat the slot as not swapped.
                swapMap.put(chosenFace, arrayOf(faceId))
                val url = resources.getUri(R.drawable.add_face).toString()
                Picasso.get().load(url).noFade().into(faceView)
                // Collects the slots that are empty or set to "Original". With 3 persons and 3 such
                // slots, Let's Go is disabled. It stays enabled while at least one person has a
                // real face.
                val unswappedFaces = mutableMapOf<String, Array<String>>()
                swapMap.map { entry: Map.Entry<String, Array<String>> ->
                    if (entry.value.size == 0 || entry.value[0] == "Original")
                        unswappedFaces.put(entry.key, entry.value)
                }
                findViewById<MaterialButton>(R.id.buttonLetsGo).isEnabled =
                    unswappedFaces.size != gif.persons.size
            }
        }
    }
}

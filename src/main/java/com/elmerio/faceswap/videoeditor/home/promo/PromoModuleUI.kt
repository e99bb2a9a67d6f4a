/*
 * Shows one promo module on the home screen, with a face avatar and a banner, and sends banner
 * taps toward the promo swap screen. The avatar follows the view model's current face. A banner
 * tap opens the face chooser when no face is selected; otherwise it checks the stored face. Faces
 * picked in the chooser or in the old-face dialog come back through faceChooserListener, which is
 * registered in the activity's callbackRegistry; it loads the face and runs the same check. Before
 * PromoActivity starts, a one-time blocker dialog may appear, and the promo id, title and ad flag
 * go along as extras.
 */
package com.elmerio.faceswap.videoeditor.home.promo

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserDialog
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserFragment
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.home.ModuleUI
import com.elmerio.faceswap.videoeditor.home.ModuleViewHolder
import com.elmerio.faceswap.videoeditor.promo.PromoActivity
import com.elmerio.faceswap.videoeditor.reface.HomeModulePromo
import com.elmerio.faceswap.videoeditor.swap.BlockerDialog
import com.elmerio.faceswap.videoeditor.swap.showSwapAds
import com.elmerio.faceswap.videoeditor.util.observeOnce
import com.elmerio.faceswap.videoeditor.util.getUri
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class PromoModuleUI(
  private val activity: HomeActivity,
  private val module: HomeModulePromo
) : ModuleUI, PromoViewHolder.PromoListener {

  private val model: PromoModuleViewModel = activity.modelProvider[PromoModuleViewModel::class.java]

  override val id: Long get() = module.id

  override val itemViewType: Int get() = 1

  override fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder {
    val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.module_promo, parent, false) as ViewGroup


    // Unlike onBannerClick, this chooser gets no callback_id, only the face to highlight, so
    // picking a face here starts no swap; the avatar then changes through model.face.
    view.findViewById<CircleImageView>(R.id.face).setOnClickListener {
      activity.analytics.logEvent("promo_facechange", "id" to module.content.id)
      val dialog = FaceChooserDialog().apply {
        arguments = bundleOf(
            "target_version" to this@PromoModuleUI.activity.refaceApp().config.faceVersions.promo,
            "highlight_face_id" to this@PromoModuleUI.activity.refaceApp().prefs.selectedFaceId
        )
      }
      dialog.show(activity.supportFragmentManager, null)
    }

    // The change-face icon reuses the avatar's click handler, so both log the same event and open
    // the same dialog.
    view.findViewById<ImageView>(R.id.iconChangeFace).setOnClickListener {
      view.findViewById<CircleImageView>(R.id.face).callOnClick()
    }


    // The observer is tied to the activity's lifecycle, not to the holder, and reloads the avatar
    // each time the selected face changes.
    model.face.observe(activity, Observer { face ->
      // Without a chosen face the add-face icon is shown instead
      val url = if (face.id == "Original")
        activity.resources.getUri(R.drawable.add_face).toString()
      else
        face.imageUrl
      Picasso.get()
          .load(url)
          .noFade()
          .into(view.findViewById<CircleImageView>(R.id.face))
    })

    return PromoViewHolder(view)
  }

  /**
   * The cast relies on this module's holders always coming from createUniversalViewHolder.
   */
  override fun bindViewHolder(holder: ModuleViewHolder) =
      (holder as PromoViewHolder).bind(this, module.content.banner_url)

  override fun onBannerClick() {
    val selectedFaceId = activity.refaceApp().prefs.selectedFaceId
    when {
      // An empty id or "Original" means no usable face, so the chooser gets a callback_id; the
      // face picked there reaches faceChooserListener and then tryGoToSwap.
      selectedFaceId == "" || selectedFaceId == "Original" -> {
        val dialog = FaceChooserDialog().apply {
          arguments = bundleOf(
              "target_version" to this@PromoModuleUI.activity.refaceApp().config.faceVersions.promo,
              "callback_id" to this@PromoModuleUI.activity.callbackRegistry.register(faceChooserListener)
          )
        }
        dialog.show(activity.supportFragmentManager, null)
      }
      else -> {
        // If the face has not loaded into model.face yet, the tap does nothing.
        val face = model.face.value
        if (face != null)
          tryGoToSwap(face)
      }
    }
  }

  private fun tryGoToSwap(face: Face) {
    // The face must support the promo face version from config; if it does not, OldFaceDialog
    // opens with the same chooser callback.
    if (!face.versions.contains(activity.refaceApp().config.faceVersions.promo)) {
      val dialog = OldFaceDialog().apply {
        arguments = bundleOf(
            "callback_id" to this@PromoModuleUI.activity.callbackRegistry.register(faceChooserListener)
        )
      }
      dialog.show(activity.supportFragmentManager, null)
    } else {
      val swapsCount = activity.refaceApp().prefs.promoAndGifSwapsCount
      val blockerDialogShown = activity.refaceApp().prefs.blockerDialogShown
      val adsCount = activity.refaceApp().config.adsFreeRefacesCount.toInt()
      val showPreAdPopup = activity.refaceApp().config.showPreAdPopup
      // The blocker appears only when the swap count exactly equals the free count. For example,
      // with adsFreeRefacesCount 3, promoAndGifSwapsCount 3, showPreAdPopup true and no earlier
      // blocker, the dialog shows; at 2 or 4 swaps it is skipped.
      if (!blockerDialogShown && swapsCount == adsCount && showPreAdPopup) {
        // Only onAd is handled here, and it always continues to the swap with ads.
        val listener = object : BlockerDialog.Listener {
          override fun onAd() {
            goToSwap(true)
          }
        }
        val dialog = BlockerDialog().apply {
          arguments = bundleOf(
              "previous_screen" to "ads",
              "callback_id" to this@PromoModuleUI.activity.callbackRegistry.register(listener)
          )
        }
        dialog.show(activity.supportFragmentManager, BlockerDialog.TAG)
        // The flag is set as soon as the dialog shows, so it never appears again, even if the user
        // dismisses it.
        activity.refaceApp().prefs.blockerDialogShown = true
      } else {
        if (activity.refaceApp().showSwapAds()) {
          goToSwap(true)
        } else {
          goToSwap(false)
        }
      }
    }
  }

  /**
   * observeOnce makes each chosen face trigger a single tryGoToSwap, not one for every later
   * emission.
   */
  private val faceChooserListener = object : FaceChooserFragment.Listener {
    override fun onFaceChosen(faceId: String) {
      model.loadFace(faceId).observeOnce(activity, Observer { face ->
        tryGoToSwap(face)
      })
    }
  }

  private fun goToSwap(showAds: Boolean) {
    activity.analytics.logEvent(
        "promo_reface",
        "id" to module.content.id,
        "title" to module.content.title
    )
    val app = activity.refaceApp()
    // The session swap counter goes up before the activity starts, whether or not ads are shown.
    app.swapsInSession++
    val intent = Intent(activity, PromoActivity::class.java)
    intent.putExtra("com.elmerio.faceswap.videoeditor.PROMO_ID", module.content.id)
    intent.putExtra("com.elmerio.faceswap.videoeditor.PROMO_TITLE", module.content.title)
    intent.putExtra("SHOW_ADS", showAds)
    activity.startActivity(intent)
  }

  companion object {
    private val TAG = PromoModuleUI::class.java.simpleName
  }
}

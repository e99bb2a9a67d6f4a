/*
 * Profile screen with buttons for settings, adding a new face and editing faces. It shows an
 * empty-state group driven by ProfileViewModel. It configures the embedded FaceChooserFragment as
 * a small, non-selectable face list. As a GifListener, it opens the swap preparation screen when a
 * favorite gif is tapped.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserFragment
import com.elmerio.faceswap.videoeditor.grid.GifListener
import com.elmerio.faceswap.videoeditor.newimage.NEW_FACE_REQUEST_CODE
import com.elmerio.faceswap.videoeditor.newimage.NewImageActivity
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareActivity
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ProfileActivity : BaseActivity(), GifListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        // Starts hidden so the empty-state message does not flash before the first hasFavorites
        // value arrives.
        findViewById<Group>(R.id.noFavorites).visibility = View.GONE

        findViewById<FloatingActionButton>(R.id.buttonSettings).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.addFace).setOnClickListener {
            // The analytics event records this as a camera source reached from the profile screen.
            analytics.logEvent(
                "add_face_click",
                "source" to "camera",
                "from" to "profile"
            )

            val intent = Intent(this, NewImageActivity::class.java)
            startActivityForResult(intent, NEW_FACE_REQUEST_CODE)
        }

        findViewById<FloatingActionButton>(R.id.buttonEditFaces).setOnClickListener {
            val intent = Intent(this, EditFacesActivity::class.java)
            startActivity(intent)
        }

        val model = ViewModelProvider(this).get(ProfileViewModel::class.java)
        // The observer is bound to this activity's lifecycle. Only a true value hides the
        // empty-state group; any other value shows it.
        model.hasFavorites.observe(this) {
            findViewById<Group>(R.id.noFavorites).visibility = when (it) {
                true -> View.GONE
                else -> View.VISIBLE
            }
        }

    }

    override fun onAttachFragment(fragment: Fragment) {
        // Runs as each fragment attaches, before its own onCreate. The face chooser therefore gets
        // these display flags before it builds its views. Other fragments are left unchanged.
        if (fragment is FaceChooserFragment) {
            fragment.selectable = false
            fragment.small = true
            fragment.showOriginal = false
        }

        super.onAttachFragment(fragment)
    }

    override fun onGifClick(view: View, gif: Gif) {
        breadcrumb(javaClass.simpleName, "favorite gif clicked id ${gif.id}")

        val intent = Intent(this, SwapPrepareActivity::class.java)
        // The extra key must match the one SwapPrepareActivity reads. Gif must be Parcelable or
        // Serializable for this overload to compile.
        intent.putExtra("com.elmerio.faceswap.videoeditor.GIF", gif)
        startActivity(intent)
    }

}

/*
 * Bottom navigation bar that inflates a layout holding four image buttons and binds each to a
 * target activity and an analytics event name. Once the view exists, it compares the host
 * activity's class with each target, tints the matching button white and the rest grey, and gives
 * click listeners only to the non-matching buttons. A click logs the button's event through the
 * host, cast to BaseActivity, then starts the target activity reordered to the front.
 */
package com.elmerio.faceswap.videoeditor.navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.addgif.UploadGifActivity
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.profile.ProfileActivity
import com.elmerio.faceswap.videoeditor.search.SearchActivity

class NavigationWidgetFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_navigation_widget, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each entry ties a button found in the inflated layout to its destination activity and
        // the event name logged on tap.
        val buttonList = arrayOf(
                NavButton(requireView().findViewById(R.id.iconHome), HomeActivity::class.java, "home_click"),
                NavButton(requireView().findViewById(R.id.iconSearch), SearchActivity::class.java, "search_menu_click"),
                NavButton(requireView().findViewById(R.id.iconAddGif), UploadGifActivity::class.java, "add_gif_click"),
                NavButton(requireView().findViewById(R.id.iconProfile), ProfileActivity::class.java, "profile_click")
        )

        for (navButton in buttonList) {
            val context = requireActivity()
            // Exact class equality: a host that subclasses a target activity does not count as
            // active.
            val isActive = context::class.java == navButton.activityClass
            // Set button color
            val colorRes = if (isActive) R.color.colorWhite else R.color.colorLightGreyBluish
            navButton.view.imageTintList = AppCompatResources.getColorStateList(navButton.view.context, colorRes)

            // Set navigation listener
            if (!isActive) {
                // The active button gets no listener, so tapping the current screen does nothing.
                navButton.view.setOnClickListener {
                    val context = requireActivity()
                    (context as BaseActivity).analytics.logEvent(navButton.event)
                    Intent(context, navButton.activityClass).let {
                        // With this flag, an existing instance of the target already in the task
                        // is moved to the front instead of a new one being stacked on top.
                        it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        startActivity(it)
                    }
                }
            }
        }
    }

    private data class NavButton(val view: ImageButton, val activityClass: Class<out Activity>, val event: String)
}

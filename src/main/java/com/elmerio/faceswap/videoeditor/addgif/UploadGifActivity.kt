/*
 * Hosts the GIF upload flow. Once the purchase state emits, it shows the gallery if storage read
 * permission is granted, and otherwise a screen asking for access. When that screen reports the
 * grant, the gallery replaces it.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R

class UploadGifActivity : BaseActivity(), AccessToUploadGifFragment.Listener {

  companion object {
    private val TAG = UploadGifActivity::class.java.simpleName
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_upload_gif)
    val viewModel = ViewModelProvider(this).get(UploadGifViewModel::class.java)
    // Every emission of the purchase flag, whatever its value, replaces the fragment. The flag's
    // value is not used here.
    viewModel.purchased.observe(this) { purchased ->
      val fragment: Fragment = if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        GifGalleryFragment()
      } else {
        AccessToUploadGifFragment()
      }
      supportFragmentManager.beginTransaction()
          .replace(R.id.uploadGifContainer, fragment).commit()
    }
  }

  /**
   * Called by AccessToUploadGifFragment once access is granted.
   */
  override fun onPermissionGranted() {
    supportFragmentManager.beginTransaction()
        .replace(R.id.uploadGifContainer, GifGalleryFragment()).commit()
  }
}

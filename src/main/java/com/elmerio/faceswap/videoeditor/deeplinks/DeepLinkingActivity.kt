/*
 * Declares an activity that adds no members of its own to BaseActivity.
 */
package com.elmerio.faceswap.videoeditor.deeplinks

import com.elmerio.faceswap.videoeditor.BaseActivity

class DeepLinkingActivity : BaseActivity()

/*
 * Holds two account flags as an immutable data class with value equality.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AccountStatus(
    val allow_swap: Boolean,
    val is_bro: Boolean
) {
}

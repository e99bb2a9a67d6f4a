/*
 * Pairs a type with an optional name, the same shape as the arguments of
 * Analytics.subscriptionType.
 */
package com.elmerio.faceswap.videoeditor.billing

data class AnalyticsInfo(
  val type: String,
  val name: String?
)

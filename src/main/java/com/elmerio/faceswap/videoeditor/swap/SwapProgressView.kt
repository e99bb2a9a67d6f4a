/*
 * Shows an animated face-swap progress indicator that runs only while InteractiveViewHelper
 * reports the view as interactive. Becoming interactive starts a 100 ms tick on the main thread
 * that rotates the status text, cycles the dots and advances the bar. Losing interactivity
 * disposes the tick. Elapsed time counts from the first start, so the clock keeps running across a
 * pause. Calling done() ends the tick and fills the bar.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.util.InteractiveViewHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.android.synthetic.main.swap_progress.view.*
import java.util.concurrent.TimeUnit

class SwapProgressView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), InteractiveViewHelper.Callback {

  /**
   * A BehaviorSubject replays its last value, so after done() any later start() completes at once
   * and jumps the bar to full.
   */
  private val stopSignal = BehaviorSubject.create<Any>()
  private val interactiveViewHelper = InteractiveViewHelper(this, this)
  private var disposable: Disposable? = null
  private var startTime: Long = 0
  /**
   * Expected duration in seconds; 0 selects the open-ended curve instead of the linear one.
   */
  private var realDuration = 0

  init {
    inflate(context, R.layout.swap_progress, this)
    progressBar.max = PROGRESS_MAX
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    interactiveViewHelper.onAttachedToWindow()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    interactiveViewHelper.onDetachedFromWindow()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    interactiveViewHelper.onVisibilityChanged(changedView, visibility)
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    interactiveViewHelper.onWindowVisibilityChanged(visibility)
  }

  override fun onInteractivityChanged(isInteractive: Boolean) {
    if (isInteractive) start()
    else stop()
  }

  private fun start() {
    if (startTime == 0L) startTime = System.currentTimeMillis()
    disposable = Observable.interval(0, 100, TimeUnit.MILLISECONDS)
        .takeUntil(stopSignal)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext {
          // t counts tenths of a second, so the text switches at 15 s and again at 25 s.
          val t = (System.currentTimeMillis() - startTime) / 100
          val text = when {
            t < 150 -> context.getString(R.string.promo_progress_refacing_1)
            t < 250 -> context.getString(R.string.promo_progress_refacing_2)
            else -> context.getString(R.string.promo_progress_refacing_3)
          }
          if (progressText.text != text) progressText.text = text
          // The dot count cycles from 0 to 3 and advances every 300 ms; for example, t = 7 gives 7
          // / 3 = 2, and 2 % 4 = 2 dots.
          progressDots.text = ".".repeat((t / 3 % 4).toInt())
          val progress = if (realDuration == 0) progressForUnknownDuration() else progressForDuration()
          setProgressValue(progress)
        }
        .doOnComplete { setProgressValue(PROGRESS_MAX) }
        .subscribe({/*NOP*/}, { Log.e(TAG, "progress error", it) })
  }

  private fun progressForUnknownDuration(): Int {
    val t = (System.currentTimeMillis() - startTime) / 100
    // This curve approaches the maximum but never reaches it: at t = 42 (4.2 s) it gives 500, and
    // at t = 126 it gives 750.
    return ((t / (t + 42.0)) * PROGRESS_MAX).toInt()
  }

  private fun progressForDuration(): Int {
    // Progress is linear in elapsed time and capped at 99%; for example, 10 s into a 20 s estimate
    // gives 500, and it holds at 990 until completion.
    return (((System.currentTimeMillis() - startTime) / (1000.0 * realDuration)).coerceIn(0.0, 0.99) * PROGRESS_MAX).toInt()
  }

  private fun setProgressValue(progress: Int) {
    // Only forward moves are applied, so switching curves or a late tick never moves the bar back.
    if (progress > progressBar.progress) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        progressBar.setProgress(progress, true)
      } else progressBar.progress = progress
    }
  }

  private fun stop() {
    // Disposing does not complete the stream, so doOnComplete is skipped and the bar keeps its
    // value.
    disposable?.dispose()
  }

  fun done() {
    stopSignal.onNext(42)
  }

  fun setRealDuration(sec: Int) {
    realDuration = sec
  }

  companion object {
    private val TAG = SwapProgressView::class.java.simpleName
    private const val PROGRESS_MAX = 1000
  }

}

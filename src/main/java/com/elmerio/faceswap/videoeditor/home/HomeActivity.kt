/*
 * Drives the home screen. It may launch onboarding first, then observes a HomeViewModel whose
 * module list becomes ModuleUI rows in a RecyclerView, with a header row and an optional alert row
 * placed before them. On success a ViewSwitcher swaps the skeleton placeholder for the list, and
 * swipe-to-refresh calls model.update(), whose result returns through the same observer. Purchase
 * state toggles the pro buttons, and a rating dialog appears on resume after a successful swap.
 * Scroll positions are kept in a ScrollStateHolder that is saved with the instance state.
 */
package com.elmerio.faceswap.videoeditor.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.codemybrainsout.ratingdialog.RatingDialog
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.billing.OnboardingActivity
import com.elmerio.faceswap.videoeditor.home.category.CategoryModuleUI
import com.elmerio.faceswap.videoeditor.home.category.HomeModuleCategoryPaged
import com.elmerio.faceswap.videoeditor.home.promo.PromoModuleUI
import com.elmerio.faceswap.videoeditor.reface.HomeModule
import com.elmerio.faceswap.videoeditor.reface.HomeModulePromo
import com.elmerio.faceswap.videoeditor.util.CallbackRegistry
import com.elmerio.faceswap.videoeditor.util.HasCallbackRegistry
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.dialogRetry
import com.elmerio.faceswap.videoeditor.util.sentryError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

class HomeActivity : BaseActivity(), HasCallbackRegistry {
  companion object {
    private val TAG: String = HomeActivity::class.java.simpleName
  }

  override val callbackRegistry = CallbackRegistry()

  lateinit var modelProvider: ViewModelProvider
  /**
   * Built from the saved bundle in onCreate and handed to every CategoryModuleUI, then written
   * back in onSaveInstanceState.
   */
  private lateinit var scrollStateHolder: ScrollStateHolder

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Onboarding is skipped when the pro purchase is already owned, even if the preference still
    // asks for it.
    if (refaceApp().prefs.shouldShowOnboarding && !refaceApp().billing.broPurchased) {
      val onboardingIntent = Intent(this, OnboardingActivity::class.java)
      onboardingIntent.putExtra("previous_screen", "onboarding")
      // Onboarding starts before the layout is set, but the home screen still builds underneath
      // it. It shares the buy screen's request code.
      startActivityForResult(onboardingIntent, BuyActivity.BUY_REQUEST)
    }

    setContentView(R.layout.activity_home)

    scrollStateHolder = ScrollStateHolder(savedInstanceState)

    // Uses the same format as the header row, so the skeleton's date matches the real list when
    // the switcher flips.
    findViewById<TextView>(R.id.skeletonDate)
      .text = SimpleDateFormat("EEEE, MMMM d", Locale.US).format(Date())
      .toUpperCase(Locale.US)

    modelProvider = ViewModelProvider(this)
    val model = modelProvider.get(HomeViewModel::class.java)

    val moduleUIAdapter = ModuleUIAdapter()

    findViewById<RecyclerView>(R.id.moduleRecycler).adapter = moduleUIAdapter
    findViewById<RecyclerView>(R.id.moduleRecycler).layoutManager = LinearLayoutManager(this)
    findViewById<RecyclerView>(R.id.moduleRecycler).setHasFixedSize(true)

    // One pool, capped at 20 spare views of type 0, is shared by every CategoryModuleUI created
    // below.
    val pool = RecyclerView.RecycledViewPool()
    pool.setMaxRecycledViews(0, 20)

    model.modules.observe(this, object : Observer<LiveResult<List<HomeModule<*>>>> {
      override fun onChanged(result: LiveResult<List<HomeModule<*>>>?) {
        when (result) {
          is LiveResult.Success -> {
            // Child 1 is the module list, so any success replaces the skeleton placeholder.
            findViewById<ViewSwitcher>(R.id.homeSwitcher).displayedChild = 1

            // Rows are rebuilt only on the first load or after a user-started refresh. Later
            // emissions while the list is filled leave the existing rows in place.
            if (moduleUIAdapter.itemCount == 0
              || findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing
            ) {
              findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false


              val modules = mutableListOf<ModuleUI>()
              // The fixed ids -2 and -1 mark the alert and header rows, and the alert, when
              // present, sits above the header.
              if (refaceApp().config.technicalProblems) {
                modules.add(
                  RedAlertModuleUI(-2L, refaceApp().config.technicalProblemsMessage))
              }
              modules.add(HeaderModuleUI(-1))
              // Each model module maps to one row by its concrete type. Any other subtype throws,
              // which abandons the whole rebuild.
              modules.addAll(result.value.map { module ->
                when (module) {
                  is HomeModuleCategoryPaged -> CategoryModuleUI(this@HomeActivity, module, pool, scrollStateHolder)
                  is HomeModulePromo -> PromoModuleUI(this@HomeActivity, module)
                  else -> throw Exception("unknown home module type ${module.javaClass}")
                }
              })

              moduleUIAdapter.setNewModules(modules)
            }
          }

          is LiveResult.Failure -> {
            // On failure the spinner stops and a retry dialog calls update() again, while the
            // skeleton or the previous list stays visible.
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
            dialogRetry { model.update() }
          }
        }
      }
    })

    findViewById<View>(R.id.buttonPro).setOnClickListener {
      startActivityForResult(
        Intent(this, BuyActivity::class.java)
        .putExtra("previous_screen", "home"),
        BuyActivity.BUY_REQUEST
      )
    }

    // A refresh only asks the model to reload. The observer clears the spinner on either success
    // or failure.
    findViewById<SwipeRefreshLayout>(R.id.swipeContainer)?.setOnRefreshListener {
      if (!findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isActivated)
        model.update()
    }

    model.purchased.observe(this, Observer { purchased ->
      findViewById<View>(R.id.buttonPro).visibility = if (purchased) View.GONE else View.VISIBLE
      findViewById<View>(R.id.skeletonButtonBro).visibility = if (purchased) View.GONE else View.VISIBLE

      doOnceOnEveryAppUpdate {
      }
    })
  }

  override fun onResume() {
    super.onResume()

    // Check if we need to rate
    if (refaceApp().newSuccessfulSwapInSession) {
      refaceApp().newSuccessfulSwapInSession = false
      rateDialog()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    scrollStateHolder.onSaveInstanceState(outState)
  }

  private fun rateDialog() {
    // Rating changes and submitted feedback are logged to analytics. Feedback is cut to at most
    // 100 characters, so a 250-character text logs characters 0 to 99.
    val ratingDialog = RatingDialog.Builder(this)
      .threshold(4F)
      .session(20)
      .positiveButtonText(getString(R.string.rate_us_not_now))
      .negativeButtonText(getString(R.string.rate_us_never))
      .formCancelText(getString(R.string.rate_us_cancel))
      .formSubmitText(getString(R.string.rate_us_submit))
      .ratingBarColor(R.color.colorYellow)
      .positiveButtonTextColor(R.color.colorMaterialButton)
      .negativeButtonTextColor(R.color.colorMaterialButton)
      .onRatingChanged { rating, _ ->
        analytics.logEvent("rate_us_rating", "rating" to rating.toInt())
      }
      .onRatingBarFormSumbit { feedback ->
        analytics.logEvent("rate_us_feedback", "feedback" to feedback.substring(0, min(100, feedback.length)))
      }
      .build()

    ratingDialog.setOnShowListener {
      analytics.logEvent("rate_us_shown")
    }

    ratingDialog.show()
  }

  private fun doOnceOnEveryAppUpdate(action: () -> Unit) {
    // skipped on a fresh install still in onboarding, or when this version was already seen
    if (!((refaceApp().prefs.appLastVersionNumber == -1 &&
            refaceApp().prefs.shouldShowOnboarding)
      || refaceApp().prefs.appLastVersionNumber == 75)
    ) {
      // Errors thrown by the action are reported through sentryError and swallowed, so the
      // purchase observer does not crash.
      try {
        action()
      } catch (e: Throwable) {
        sentryError(javaClass.simpleName, "doOnceOnAppUpdate", e)
      }
    }
    // The constant 75 is stored on every call, so after the first run later calls skip the action
    // until that constant changes.
    refaceApp().prefs.appLastVersionNumber = 75
  }
}

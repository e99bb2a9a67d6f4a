/*
 * Supplies app settings such as ad intervals, buy-screen text and media, and face versions from a
 * fixed map of defaults keyed by the companion's constants. Each getter looks up its key and casts
 * the value, so a value of the wrong type throws ClassCastException. The two JSON-backed settings
 * are stored as Gson strings of the companion's default objects and parsed on every read, falling
 * back to those objects on failure. The fetched subject completes in the constructor, so anything
 * waiting on it goes ahead at once.
 */
package com.elmerio.faceswap.videoeditor

import android.content.Context
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.google.gson.Gson
import io.reactivex.subjects.CompletableSubject

class Config(
        context: Context) {

    companion object {
        const val SWAP_ADS_INTERVAL = "swap_ads_interval"
        const val ADS_FREE_REFACES_COUNT = "android_ads_free_refaces_count"
        const val SHOW_PRE_AD_POPUP = "show_pre_ad_popup"
        const val TECHNICAL_PROBLEMS = "android_technical_problems"
        const val TECHNICAL_PROBLEMS_MESSAGE = "android_technical_problems_message"
        const val BUY_SCREEN_VIDEO = "buy_screen_video"
        const val BUY_SCREEN_TITLE = "buy_screen_title"
        const val BUY_SCREEN_SAVE_PERCENTS_TITLE = "buy_screen_save_percents_title"
        const val BUY_SCREEN_BRO_BUTTON = "buy_screen_bro_button"
        const val BUY_SCREEN_TYPE = "android_buy_screen_type"
        const val ADD_GIF_SCREEN_VIDEO = "android_add_gif_screen_video"
        const val ONBOARDING_SCREEN_GIF = "onboarding_screen_gif"
        const val FACE_VERSIONS = "android_face_versions"
        const val USE_ASYNC_SWAPS = "android_use_async_swaps"

        /**
         * Lives in the companion so it exists before the instance's defaults map is built, which
         * serializes two objects with it.
         */
        private val gson = Gson()

        private val defaultOnboardingGif = StandaloneGif(
                serializedFaces = "09b85df5-98d9-45e2-b4f3-f2a60a5e56d1",
                video = "6ba3b6b4-161d-4161-bb86-6e7c84c1bb3f"
        )

        private val defaultFaceVersions = FaceVersions(
                promo = "v2",
                gifs = "v2",
                image = "v1"
        )
    }

    // Remote values are not fetched, so the getters read the defaults below.
    val swapAdsInterval
        get() = defaults[SWAP_ADS_INTERVAL] as Long

    val adsFreeRefacesCount
        get() = defaults[ADS_FREE_REFACES_COUNT] as Long

    val showPreAdPopup
        get() = defaults[SHOW_PRE_AD_POPUP] as Boolean

    val technicalProblems
        get() = defaults[TECHNICAL_PROBLEMS] as Boolean

    val technicalProblemsMessage
        get() = defaults[TECHNICAL_PROBLEMS_MESSAGE] as String

    val buyScreenVideo
        get() = defaults[BUY_SCREEN_VIDEO] as String

    val buyScreenTitle
        get() = defaults[BUY_SCREEN_TITLE] as String

    val buyScreenSavePercentsTitle
        get() = defaults[BUY_SCREEN_SAVE_PERCENTS_TITLE] as String

    val buyScreenBroButton
        get() = defaults[BUY_SCREEN_BRO_BUTTON] as String

    val buyScreenType
        get() = defaults[BUY_SCREEN_TYPE] as String

    val addGifScreenVideo
        get() = defaults[ADD_GIF_SCREEN_VIDEO] as String

    /**
     * Parses a new StandaloneGif on each access; on any parse or cast failure it reports the error
     * through sentryError and returns the shared default object.
     */
    val onboardingScreenGif: StandaloneGif
        get() = try {
            gson.fromJson(defaults[ONBOARDING_SCREEN_GIF] as String, StandaloneGif::class.java)
        } catch (exc: Throwable) {
            sentryError(javaClass.simpleName, "cannot parse remote config parameter $ONBOARDING_SCREEN_GIF", exc)
            defaultOnboardingGif
        }

    /**
     * Follows the same pattern as onboardingScreenGif, but a failure is not reported;
     * defaultFaceVersions is returned instead.
     */
    val faceVersions: FaceVersions
        get() = try {
            gson.fromJson(defaults[FACE_VERSIONS] as String, FaceVersions::class.java)
        } catch (exc: Throwable) {
            defaultFaceVersions
        }

    val useAsyncSwaps
        get() = defaults[USE_ASYNC_SWAPS] as Boolean

    /**
     * Declared after the getters, but the getters are computed on each read, so they see this map
     * once the constructor has run. Four texts come from the given context's string resources, so
     * they follow its locale at construction time. SHOW_PRE_AD_POPUP is true only in non-debug
     * builds.
     */
    private val defaults: MutableMap<String, Any> = mutableMapOf(
            SWAP_ADS_INTERVAL to 1L,
            ADS_FREE_REFACES_COUNT to 1L,
            SHOW_PRE_AD_POPUP to !BuildConfig.DEBUG,
            TECHNICAL_PROBLEMS to false,
            TECHNICAL_PROBLEMS_MESSAGE to context.resources.getString(R.string.home_technical_problems_message),
            BUY_SCREEN_VIDEO to "https://media.example/data/inputs/bro-paw.mp4",
            BUY_SCREEN_TITLE to context.resources.getString(R.string.buy_pro_features),
            BUY_SCREEN_SAVE_PERCENTS_TITLE to context.resources.getString(R.string.buy_save_50),
            BUY_SCREEN_BRO_BUTTON to context.resources.getString(R.string.buy_subscribe_now),
            BUY_SCREEN_TYPE to "monthly_annual",
            ADD_GIF_SCREEN_VIDEO to "https://media.example/data/inputs/Background.mp4",
            ONBOARDING_SCREEN_GIF to gson.toJson(defaultOnboardingGif),
            FACE_VERSIONS to gson.toJson(defaultFaceVersions),
            USE_ASYNC_SWAPS to true
    )

    /**
     * Completed in init below; a subscriber that arrives later still gets the completion, because
     * CompletableSubject replays its terminal event.
     */
    val fetched: CompletableSubject = CompletableSubject.create()

    init {
        // The defaults are the values, so they are ready at once.
        fetched.onComplete()
    }

}

package com.elmerio.faceswap.videoeditor

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.work.Configuration
import com.danikula.videocache.HttpProxyCacheServer
import com.elmerio.faceswap.videoeditor.analytics.Analytics
import com.elmerio.faceswap.videoeditor.billing.DoublicatBilling
import com.elmerio.faceswap.videoeditor.data.AppDatabase
import com.elmerio.faceswap.videoeditor.data.FaceImageStorage
import com.elmerio.faceswap.videoeditor.facechooser.FaceVersionUpdater
import com.elmerio.faceswap.videoeditor.home.HomeRepository
import com.elmerio.faceswap.videoeditor.home.category.CategoryRepository
import com.elmerio.faceswap.videoeditor.notification.Notifications
import com.elmerio.faceswap.videoeditor.reface.Reface
import com.elmerio.faceswap.videoeditor.reface.RefaceApi
import com.elmerio.faceswap.videoeditor.reface.SafetyNetRx
import com.elmerio.faceswap.videoeditor.reface.UserInstanceRegistrationRequestPurchase
import com.elmerio.faceswap.videoeditor.swap.SwapProcessor
import com.elmerio.faceswap.videoeditor.util.appForegroundState
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import io.intercom.android.sdk.Intercom
import io.reactivex.Completable

/**
 * The app object. Its parts are built on first use; initUI() starts the app's background work
 * once per process. WorkManager takes its configuration from here when first asked for.
 */
class RefaceApp : Application(), Configuration.Provider {

    val prefs by lazy { Prefs(this) }
    val db by lazy { AppDatabase.getInstance(this) }
    val config by lazy { Config(this) }
    val analytics by lazy { Analytics.create(this) }
    val billing by lazy { DoublicatBilling(this) }
    val instanceId by lazy { InstanceId(prefs) }
    val reface by lazy {
        val versions = config.faceVersions
        Reface(
            RefaceApi(versions.image, versions.promo, versions.gifs),
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            instanceId.id,
            // no SafetyNet API key in this build
            SafetyNetRx(this, ""),
            appForegroundState()
        )
    }
    val categoryRepo by lazy { CategoryRepository(reface) }
    val homeRepo by lazy { HomeRepository(reface, categoryRepo) }
    val httpCache by lazy { HttpProxyCacheServer(this) }
    val faceStorage by lazy { FaceImageStorage(this) }
    val notifications by lazy { Notifications(this) }
    val swapProcessor by lazy { SwapProcessor(this) }

    var swapsInSession = 0
    var newSuccessfulSwapInSession = false

    private var started = false

    /**
     * Called by every activity; only the first call does anything. Fresco runs without its native
     * libraries. Intercom's keys aren't in this tree: they come from the intercom.apiKey and
     * intercom.appId settings, and without them Intercom stays off and logs why.
     */
    fun initUI() {
        if (started) return
        started = true
        Fresco.initialize(
            this,
            ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build(),
            null,
            false
        )
        Intercom.initialize(this, System.getProperty("intercom.apiKey", ""), System.getProperty("intercom.appId", ""))
        Intercom.client().registerUnidentifiedUser()
        WarmUp(this).start()
        FaceVersionUpdater.update(db.faceDao(), faceStorage, reface, prefs)
        homeRepo.update()
    }

    /**
     * Tells the server the store purchases, so its pro state matches the app's.
     */
    fun syncPurchases(): Completable =
        reface.registerInstance(instanceId.id, "", "", "", billing.purchases.flatMap { purchase ->
            purchase.skus.map { UserInstanceRegistrationRequestPurchase(packageName, it, purchase.purchaseToken) }
        }).ignoreElement()

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

fun refaceApp(context: Context): RefaceApp = context.applicationContext as RefaceApp

fun refaceApp(fragment: Fragment): RefaceApp = refaceApp(fragment.requireContext())

fun refaceApp(model: AndroidViewModel): RefaceApp = model.getApplication()

@JvmName("refaceAppOf")
fun Context.refaceApp(): RefaceApp = refaceApp(this)

@JvmName("refaceAppOf")
fun Fragment.refaceApp(): RefaceApp = refaceApp(this)

@JvmName("refaceAppOf")
fun AndroidViewModel.refaceApp(): RefaceApp = refaceApp(this)

/*
 * Backs a settings screen: eraseData runs one background chain that clears the selected face,
 * deletes faces, favorites and gifs from the database, removes stored face files, calls
 * removeUserData and deletes the videos directory. The outcome is posted to erased as a one-shot
 * Event. purchased wraps the billing purchase stream as LiveData, built on first access.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.Event
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.neverDispose
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.elmerio.faceswap.videoeditor.util.videoDir
import io.reactivex.BackpressureStrategy
import io.reactivex.schedulers.Schedulers

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val TAG = SettingsViewModel::class.java.simpleName
    }

    /**
     * Gets Event(true) once every erase step completes, or Event(false) if any step fails;
     * postValue is used because the chain finishes off the main thread.
     */
    val erased = MutableLiveData<Event<Boolean>>()

    /** True, if user has a valid bro subscription. */
    val purchased: LiveData<Boolean> by lazy { purchased() }

    /**
     * Steps run strictly in order, and a failure skips all later steps, so the data can end up
     * partly erased.
     */
    fun eraseData() {
        // Cleared before the database delete starts, then set to "Original" only after the faces
        // are deleted.
        refaceApp().prefs.selectedFaceId = ""

        refaceApp().db.faceDao()
                .deleteAll()
                .subscribeOn(Schedulers.io())
                .doOnComplete { refaceApp().prefs.selectedFaceId = "Original" }
                .doOnComplete { refaceApp().faceStorage.deleteAll() }
                .doOnComplete { breadcrumb(TAG, "faces db cleaned") }
                .andThen(refaceApp().db.starDao().deleteAll()) // delete favorites

                .andThen(refaceApp().db.gifDao().deleteAll())

                .doOnComplete { breadcrumb(TAG, "favorites db cleaned") }
                .andThen(refaceApp().reface.removeUserData())
                .doOnComplete { breadcrumb(TAG, "erase user data request succeeded") }
                .doOnComplete {
                    // deleteRecursively returns false if any file was left; throwing here sends
                    // the chain to the error callback.
                    if (!videoDir(refaceApp()).deleteRecursively()) {
                        throw Exception("cannot cleanup videos dir")
                    }

                    breadcrumb(TAG, "videos dir cleaned")
                }
                .subscribe(
                        {
                            breadcrumb(TAG, "personal data erased")
                            erased.postValue(Event(true))
                        },
                        {
                            sentryError(TAG, "cannot erase personal data", it)
                            erased.postValue(Event(false))
                        }
                ).neverDispose()
    }

    /**
     * BUFFER keeps every purchase-state emission; LiveDataReactiveStreams subscribes only while
     * purchased has active observers.
     */
    private fun purchased() =
            LiveDataReactiveStreams.fromPublisher(refaceApp().billing.broPurchasedRx.toFlowable(BackpressureStrategy.BUFFER))
}

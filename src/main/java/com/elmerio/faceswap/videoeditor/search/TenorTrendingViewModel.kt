/*
 * Fetches trending GIFs page by page and publishes each outcome on tenorGifs as a LiveResult for
 * the fragment to observe. Each response's next value is saved in position and sent with the
 * following request, so pages follow one another; refresh restarts from an empty position and then
 * saves the new next the same way. Results are posted with postValue, so the subscribe callbacks
 * may run off the main thread. All subscriptions go into one CompositeDisposable that is cleared
 * with the model.
 */
package com.elmerio.faceswap.videoeditor.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.tenor.TrendingGifs
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.disposables.CompositeDisposable

private val TAG = TenorTrendingViewModel::class.java.simpleName

class TenorTrendingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The first read starts a query with keyword as it stands then; later reads return the same
     * LiveData.
     */
    val gifs: LiveData<LiveResult<List<Gif>>> by lazy { loadGifs() }
    val tenorGifs = MutableLiveData<LiveResult<TrendingGifs>>()

    private val subs = CompositeDisposable()

    /**
     * Holds next from the last delivered page, sent with the following request.
     */
    private var position = ""
    private var keyword: String = ""
    private var initialized = false
    // Set while a page is on its way, so reaching the end again does not ask for it twice.
    @Volatile private var pageLoading = false

    private fun loadGifs(): LiveData<LiveResult<List<Gif>>> {
        val resultAsync = MutableLiveData<LiveResult<List<Gif>>>()
        refaceApp().reface.videosByKeyword(keyword)
            .subscribe({
                resultAsync.postValue(LiveResult.Success(it))
            }, {
                sentryError(
                    javaClass.simpleName,
                    "cannot load videos for keyword: $keyword",
                    it
                )
                resultAsync.postValue(LiveResult.Failure(it))
            })
            .disposedBy(subs)
        return resultAsync
    }

    fun initOnce() {
        // initialized is set as soon as the request starts, so a failed first load is not repeated
        // here; scrolling or refresh asks again.
        if (!initialized) {
            loadNextPage()
            initialized = true
        }
    }

    fun loadNextPage() {
        if (pageLoading) return
        pageLoading = true
        refaceApp().reface.tenorTrendingGifs(position)
            .doFinally { pageLoading = false }
            .subscribe({
                // The cursor is stored before posting, so a scroll that the new page triggers asks
                // for the page after it.
                position = it.next
                tenorGifs.postValue(LiveResult.Success(it))
            }, {
                sentryError(
                    javaClass.simpleName,
                    "cannot load trending searches",
                    it
                )
                tenorGifs.postValue(LiveResult.Failure(it))
            }).disposedBy(subs)
    }

    fun refresh() {
        // Passes an empty position instead of the saved one and does not check or set pageLoading.
        refaceApp().reface.tenorTrendingGifs("")
            .subscribe({
                position = it.next
                tenorGifs.postValue(LiveResult.Success(it))
            }, {
                sentryError(
                    javaClass.simpleName,
                    "cannot load trending searches",
                    it
                )
                tenorGifs.postValue(LiveResult.Failure(it))
            }).disposedBy(subs)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing pending requests stops their callbacks from posting after the model is
        // cleared.
        subs.clear()
    }
}

/*
 * Loads tag content for a search screen and exposes it as LiveData that carries LiveResult success
 * or failure values. The two lazy properties start a request the first time they are read, using
 * tagName or tenorTagName, so those fields must be set beforehand. loadNextPage then reuses the
 * tenor stream with the stored position cursor, which successful tenor replies advance. All
 * subscriptions go into subs and are cleared together with the view model.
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

class TagViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read only when gifs is first accessed, so changing it afterwards does not reload anything.
     */
    var tagName: String = ""
    var tenorTagName: String = ""
    /**
     * Paging cursor sent with each tenor request; it starts empty and is replaced by the next
     * value of each accepted reply.
     */
    var position: String = ""
    var subs: CompositeDisposable = CompositeDisposable()
    // Set while a page is on its way, so reaching the end again does not ask for it twice.
    @Volatile private var pageLoading = false

    val gifs: LiveData<LiveResult<List<Gif>>> by lazy {
        loadGifs()
    }

    /**
     * Kept as MutableLiveData so loadNextPage can post later pages into the same stream the screen
     * already observes; the first read fetches the first page.
     */
    val tenorGifs: MutableLiveData<LiveResult<TrendingGifs>> by lazy {
        loadSearch(tenorTagName)
    }

    /**
     * Backs tenorGifs, and each call returns a fresh LiveData while still moving the shared
     * position cursor.
     */
    fun loadSearch(tag: String): MutableLiveData<LiveResult<TrendingGifs>> {

        val data = MutableLiveData<LiveResult<TrendingGifs>>()

        refaceApp().reface.tenorGifsByTag(tag, position).subscribe(
            {
                // The cursor is stored before posting, so a loadNextPage call triggered by this
                // page asks for the one after it.
                position = it.next
                data.postValue(LiveResult.Success(it))
            },
            {
                val error = "cannot load gifs for tenor tag: ${tenorTagName}"
                this::class.java.simpleName.sentryError(error, it)
                data.postValue(LiveResult.Failure(it))
            }
        ).disposedBy(subs)

        return data
    }

    /**
     * Posts the next page into tenorGifs; a call made while a page is pending returns at once.
     */
    fun loadNextPage() {
        if (pageLoading) return
        pageLoading = true
        // doFinally clears the flag after both success and error, so a failed page does not block
        // later attempts.
        refaceApp().reface.tenorGifsByTag(tenorTagName, position).doFinally { pageLoading = false }.subscribe(
            {
                // Once the cursor equals IS_EMPTY the reply is dropped and an empty TrendingGifs
                // is posted instead, so observers still get a Success but with no gifs.
                if (position != IS_EMPTY) {
                    position = it.next
                    tenorGifs.postValue(LiveResult.Success(it))
                } else {
                    val emptyTrendingGifs = TrendingGifs("", emptyList())
                    tenorGifs.postValue(LiveResult.Success(emptyTrendingGifs))
                }
            },
            {
                val error = "cannot load gifs for tenor tag: ${tenorTagName}"
                this::class.java.simpleName.sentryError(error, it)
                tenorGifs.postValue(LiveResult.Failure(it))
            }
        ).disposedBy(subs)
    }

    private fun loadGifs(): LiveData<LiveResult<List<Gif>>> {
        val data = MutableLiveData<LiveResult<List<Gif>>>()
        refaceApp().reface.videosByTag(tagName).subscribe(
            {
                data.postValue(LiveResult.Success(it))
            },
            {
                val error = "cannot load videos for tagName: ${tagName}"
                this::class.java.simpleName.sentryError(error, it)
                data.postValue(LiveResult.Failure(it))
            }
        ).disposedBy(subs)
        return data
    }

    private fun loadTenorGifs(): LiveData<LiveResult<TrendingGifs>> {
        val data = MutableLiveData<LiveResult<TrendingGifs>>()
        refaceApp().reface.tenorGifsByTag(tenorTagName, position).subscribe(
            {
                data.postValue(LiveResult.Success(it))
            },
            {
                val error = "cannot load gifs for search: ${tenorTagName}"
                this::class.java.simpleName.sentryError(error, it)
                data.postValue(LiveResult.Failure(it))
            }
        ).disposedBy(subs)
        return data
    }

    /**
     * Disposing subs keeps pending requests from posting into the LiveData after the view model is
     * gone.
     */
    override fun onCleared() {
        super.onCleared()
        subs.clear()
    }

    companion object
    {
        // position value after which no further page is requested
        private const val IS_EMPTY = "0"
    }

}

/*
 * Backs a search screen with Rx calls on refaceApp().reface and publishes their results through
 * LiveData that views observe. The tag list loads lazily on first read, and Tenor suggestions are
 * fetched for the current tenorTag. Uploading a chosen Tenor GIF reports Loading, then Success or
 * Failure, through uploaded. Every subscription goes into one CompositeDisposable, which onCleared
 * clears so that no results arrive once the model is discarded.
 */
package com.elmerio.faceswap.videoeditor.search

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.addgif.UserGif
import com.elmerio.faceswap.videoeditor.reface.NoFaceException
import com.elmerio.faceswap.videoeditor.reface.RefaceException
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.sentryError

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

private val TAG = SearchViewModel::class.java.simpleName

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private var uploadDisposable: Disposable? = null
    /**
     * Holds the suggestions from the last loadTenorSuggestions call, or its Failure.
     */
    val tenorTagsSuggestion = MutableLiveData<LiveResult<List<String>>>()
    /**
     * Loading starts on the first read, so the request runs at most once per model.
     */
    val doublicatTagsList: LiveData<List<String>> by lazy { loadTags() }
    /**
     * loadTenorSuggestions reads this, so set it before calling that method.
     */
    var tenorTag: String = ""
    val uploaded = MutableLiveData<LiveResult<UserGif>>()

    private var subs = CompositeDisposable()


    private fun loadTags(): LiveData<List<String>> {
        val res = MutableLiveData<List<String>>()
        // postValue is used because the callback may run off the main thread. Load errors are only
        // reported, so on failure this LiveData never gets a value.
        refaceApp().reface.tags()
            .subscribe({ res.postValue(it) }, {
                sentryError(javaClass.simpleName,"cannot load loadTags", it)
            }).disposedBy(subs)
        return res
    }

    fun loadTenorSuggestions() {
        refaceApp().reface.tenorSearchSuggestions(tenorTag)
            .subscribe({ tenorTagsSuggestion.postValue(LiveResult.Success(it.results)) }, {
                sentryError(javaClass.simpleName,"cannot load loadTenorSuggestions", it)
                tenorTagsSuggestion.postValue(LiveResult.Failure(it))
            }).disposedBy(subs)
    }

    fun uploadTenorGif(url: String, id: String) {
        uploaded.postValue(LiveResult.Loading())
        refaceApp().reface.addTenorVideo(url, id)
            .map {
                // a video without detected faces cannot be used
                if (it.persons.isEmpty()) throw NoFaceException()
                return@map UserGif(it.id, url, it.width, it.height, it.persons, true)
            }
            .subscribe({ uploaded.postValue(LiveResult.Success(it)) },
                {
                    // Expected network and service errors leave only a breadcrumb, and anything
                    // else is sent as an error report; both cases still post Failure.
                    when(it){
                        is RefaceException, is TimeoutException , is UnknownHostException -> breadcrumb(javaClass.simpleName,"cannot upload gif: $it")
                        else->sentryError(javaClass.simpleName,"cannot upload gif", it)
                    }
                    uploaded.postValue(LiveResult.Failure(it))
                }).disposedBy(subs)
    }

    override fun onCleared() {
        super.onCleared()
        subs.clear()
    }
}

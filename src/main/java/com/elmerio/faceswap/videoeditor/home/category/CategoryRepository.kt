/*
 * Keeps one LiveData per category id and extends it page by page from the network. update must
 * publish a category before get or loadNextPage use its id, or they throw IllegalStateException.
 * loadNextPage requests page pagesLoaded + 1 from reface and posts a copy of the current state
 * with that page's gifs merged in. The loading map is read and written on the main thread.
 */
package com.elmerio.faceswap.videoeditor.home.category

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.reface.Reface
import com.elmerio.faceswap.videoeditor.reface.RefaceException
import com.elmerio.faceswap.videoeditor.util.HttpException
import com.elmerio.faceswap.videoeditor.util.neverDispose
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class CategoryRepository(private val reface: Reface) {
    companion object {
        private val TAG: String = CategoryRepository::class.java.simpleName
    }

    private val categories = ConcurrentHashMap<Long, MutableLiveData<HomeModuleCategoryPaged>>()
    /**
     * A plain HashMap: the defer block is subscribed on the main thread, and doAfterTerminate runs
     * after observeOn(mainThread), so both access it there.
     */
    private val loading = HashMap<Long, Boolean>()

    fun update(module: HomeModuleCategoryPaged) {
        if (!categories.containsKey(module.id)) {
            categories.putIfAbsent(module.id, MutableLiveData())
        }
        // postValue hands the value to the main thread, so get(...).value shows it only once that
        // has run.
        categories[module.id]!!.postValue(module)
    }

    fun loadNextPage(id: Long) {
        Observable.defer {
            if (loading[id] != true) {
                loading[id] = true
                Log.d(TAG, "loading category module $id page ${getCurrent(id).content.pagesLoaded + 1}")
                // Client errors (4xx) and RefaceException are not retried
                reface.indexCategoryPage(id, getCurrent(id).content.pagesLoaded + 1)
                        .retryWhen(RetryWhen.retryIf { it !is HttpException || it.code !in 400..499 }.failWhenInstanceOf(RefaceException::class.java).delay(1, TimeUnit.SECONDS).build())
                        .toObservable()
            } else {
                Observable.empty<List<Gif>>()
            }
        }.subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    val current = getCurrent(id)
                    Log.d(TAG, "loaded category module $id page ${current.content.pagesLoaded + 1} gifs ${it.size}")
                    // union keeps the existing order and drops gifs equal to ones already held.
                    // Example: 2 pages with 30 gifs, plus a page of 15 that shares one gif, gives
                    // pagesLoaded 3 and 44 gifs.
                    categories[id]!!.postValue(HomeModuleCategoryPaged(
                            type = current.type,
                            id = current.id,
                            content = current.content.copy(
                                    pagesLoaded = current.content.pagesLoaded + 1,
                                    gifs = current.content.gifs.union(it).toList()
                            )
                    ))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    // Runs after both success and error, so a failed page can be requested again.
                    loading[id] = false
                }
                .subscribe({}, { sentryError(javaClass.simpleName, "cannot load category $id page", it) })
                .neverDispose()
    }

    private fun getCurrent(id: Long) = get(id).value
            ?: throw IllegalStateException("category $id value is not preloaded")

    fun get(id: Long): LiveData<HomeModuleCategoryPaged> = categories[id]
            ?: throw IllegalStateException("category $id is not preloaded")
}

/*
 * Loads the home screen's module list from the Reface index call and publishes its state through
 * the modules subject as Loading, then Success or Failure. Unknown modules are dropped, and
 * category modules become paged category modules starting at page one. Those paged modules are
 * handed to the category repository before Success is emitted, so that repository already holds
 * them when the list appears. Callers start a load with update(), and the result arrives only
 * through modules.
 */
package com.elmerio.faceswap.videoeditor.home

import com.elmerio.faceswap.videoeditor.home.category.CategoryRepository
import com.elmerio.faceswap.videoeditor.home.category.HomeModuleCategoryPaged
import com.elmerio.faceswap.videoeditor.home.category.HomeModuleCategoryPagedContent
import com.elmerio.faceswap.videoeditor.reface.HomeModule
import com.elmerio.faceswap.videoeditor.reface.HomeModuleCategory
import com.elmerio.faceswap.videoeditor.reface.HomeModuleUnknown
import com.elmerio.faceswap.videoeditor.reface.Reface
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class HomeRepository(private val reface: Reface, private val categoryRepository: CategoryRepository) {
    /**
     * Holds the latest state and replays it to each new subscriber, such as the view model's
     * LiveData; it stays empty until update() is first called.
     */
    val modules: BehaviorSubject<LiveResult<List<HomeModule<*>>>> = BehaviorSubject.create()
    /**
     * Built once and shared through replay(1).refCount(), so update() calls made while a load is
     * still running join that request instead of starting another.
     */
    private val update: Observable<List<HomeModule<*>>> = reface.index()
            .doOnSubscribe { modules.onNext(LiveResult.Loading()) }
            .doOnSuccess { breadcrumb(javaClass.simpleName, "loaded home modules ${it.size}") }
            .map { it.filter { it !is HomeModuleUnknown } }
            .doOnSuccess { loadedModules ->
                loadedModules.map { module ->
                    when (module) {
                        is HomeModuleCategory -> {
                            module.content.let {
                                // The index carries only the first page, so pagesLoaded starts at
                                // 1; a category with page_count 5 becomes pageCount 5 with
                                // pagesLoaded 1.
                                HomeModuleCategoryPagedContent(
                                        id = it.id,
                                        title = it.title,
                                        pageCount = it.page_count,
                                        pagesLoaded = 1,
                                        gifs = it.gifs
                                )
                            }.let {
                                HomeModuleCategoryPaged(module.type, module.id, it)
                            }
                        }
                        is HomeModuleCategoryPaged -> module
                        else -> module
                    }
                }
                        .also {
                            it.filterIsInstance<HomeModuleCategoryPaged>().forEach {
                                categoryRepository.update(it)
                            }
                        }
                        .let { modules.onNext(LiveResult.Success(it)) }
            }
            .doOnError { modules.onNext(LiveResult.Failure(it)) }
            .toObservable()
            .onErrorResumeNext { _: Throwable -> Observable.empty<List<HomeModule<*>>>() }
            .replay(1)
            .refCount()


    fun update() {
        update.subscribe()
    }

    companion object {
        private val TAG = HomeRepository::class.java.simpleName
    }
}

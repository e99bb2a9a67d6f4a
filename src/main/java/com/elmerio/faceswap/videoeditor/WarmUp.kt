/*
 * Warms image and video caches so that later screens can show this content without waiting. When
 * start is called, three independent reactive chains are launched: face images go to Picasso, the
 * first promo banner goes to Fresco's disk cache, and two configured videos are streamed through
 * the HTTP caching proxy. Every chain is subscribed with neverDispose, so calling start again
 * would launch all the work again.
 */
package com.elmerio.faceswap.videoeditor

import android.net.Uri
import android.util.Log
import com.danikula.videocache.HttpProxyCacheServer
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.reface.HomeModule
import com.elmerio.faceswap.videoeditor.reface.HomeModulePromo
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.getUri
import com.elmerio.faceswap.videoeditor.util.neverDispose
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.github.davidmoten.rx2.Bytes
import com.squareup.picasso.Picasso
import io.reactivex.Flowable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Callable

class WarmUp(private val refaceApp: RefaceApp) {
    companion object {
        val TAG: String = WarmUp::class.java.simpleName
    }

    /**
     * Saves the built-in "Original" face on the io scheduler. Only after that save completes does
     * it load every stored face and ask Picasso to fetch each image into its cache. An error at
     * any step goes to sentryError and ends the chain.
     */
    private fun populateFaces() {
        refaceApp.db.faceDao()
                .save(Face("Original", emptyList(), "", refaceApp.resources.getUri(R.drawable.original_face).toString(), Long.MAX_VALUE, 0L))
                .subscribeOn(Schedulers.io())
                .andThen(refaceApp.db.faceDao().loadAll()).toObservable()
                .concatMapIterable { it }
                .subscribe({ face ->
                    Picasso.get().load(face.imageUrl).fetch()
                }, { e ->
                    sentryError(javaClass.simpleName, "error warming up faces cache", e)
                }).neverDispose()
    }

    private fun populatePromos() {
        // Skips non-success emissions and uses only the first successful module list. Within that
        // list, only the first HomeModulePromo is taken, so at most one banner is prefetched.
        refaceApp.homeRepo.modules.filter { it is LiveResult.Success<*> }
                .map { (it as LiveResult.Success<List<HomeModule<*>>>).value }
                .take(1)
                .concatMapIterable { it }
                .filter { it is HomeModulePromo }
                .take(1)
                .subscribe({ module ->
                    val uri: Uri = Uri.parse((module as HomeModulePromo).content.banner_url)
                    val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build()
                    Fresco.getImagePipeline().prefetchToDiskCache(request, "warmup")
                }, { e ->
                    sentryError(javaClass.simpleName, "error warming up promo banners", e)
                }).neverDispose()
    }

    private fun populateVideos() {
        // The video URLs come from the config, so caching waits until the config fetch completes.
        refaceApp.config.fetched.subscribe(
            Action {
                cacheUrl(refaceApp.httpCache, refaceApp.config.buyScreenVideo)
                cacheUrl(refaceApp.httpCache, refaceApp.config.addGifScreenVideo)
            }).neverDispose()
    }

    fun start() {
        populateFaces()
        populatePromos()
        populateVideos()
    }

    // Reads the whole video through the caching proxy so it ends up in the proxy's cache.
    private fun cacheUrl(proxy: HttpProxyCacheServer, url: String) {
        // Already-cached videos are skipped, so nothing is downloaded twice.
        if (!proxy.isCached(url)) {
            val proxyURL = proxy.getProxyUrl(url)
            // Reading through the proxy URL makes the proxy store the file. The stream is opened
            // on subscription and closed when the flow ends, and the bytes themselves are
            // discarded.
            Flowable.using<ByteArray, InputStream>(
                        Callable { URL(proxyURL).openStream() },
                        Function { Bytes.from(it) },
                        Consumer { it.close() }
                    )
                    .subscribeOn(Schedulers.io())
                    .onBackpressureDrop()
                    .subscribe(
                        {},
                        { Log.e(TAG, "error fetching $url") })
                    .neverDispose()
        }
    }
}

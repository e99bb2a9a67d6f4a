/*
 * Wraps three Tenor v1 endpoints as RxJava Singles. Each call builds a URL carrying the shared
 * key, runs the GET through RxHttp on the IO scheduler, and parses the response text with one
 * shared Gson into TrendingTerms or TrendingGifs.
 */
package com.elmerio.faceswap.videoeditor.tenor

import com.elmerio.faceswap.videoeditor.reface.HomeModule
import com.elmerio.faceswap.videoeditor.reface.HomeModuleDeserializer
import com.elmerio.faceswap.videoeditor.util.RxHttp
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder

private val TAG = TenorApi::class.java.simpleName
const val TENOR_API_KEY = "YOUR_TENOR_API_KEY"

class TenorApi {
    private val http = RxHttp()
    private val gson = GsonBuilder().registerTypeAdapter(HomeModule::class.java, HomeModuleDeserializer()).create()

    /**
     * The reified type parameter lets TypeToken capture the full generic type. The parse target is
     * therefore named at each call site.
     */
    private inline fun <reified T> String.fromJson(): T = gson.fromJson(this, object : TypeToken<T>() {}.type)

    // The search text is URL-encoded so it cannot break or add query parameters
    fun tenorSearchSuggestions(search: String): Single<TrendingTerms> =
        http.get("https://api.tenor.com/v1/search_suggestions?q=${URLEncoder.encode(search, "UTF-8")}&key=$TENOR_API_KEY&limit=50")
            .subscribeOn(Schedulers.io())
            .map { it.fromJson<TrendingTerms>() }

    fun tenorTrendingSearches(): Single<TrendingTerms> =
        http.get("https://api.tenor.com/v1/trending_terms?key=$TENOR_API_KEY")
            .subscribeOn(Schedulers.io())
            .map { it.fromJson<TrendingTerms>() }

    /**
     * Pass the next value from an earlier TrendingGifs as position to get the following page of up
     * to 20 results.
     */
    fun tenorTrendingGifs(position: String): Single<TrendingGifs> =
        http.get("https://api.tenor.com/v1/trending?key=$TENOR_API_KEY&limit=20&pos=$position")
            .subscribeOn(Schedulers.io())
            .map { it.fromJson<TrendingGifs>() }
}

/*
 * Wraps the swap service's HTTP endpoints as RxJava Singles and Completables. Each method builds a
 * URL, either under the fixed v1 base or under a versioned path taken from the constructor
 * strings, and sends it through one shared RxHttp client subscribed on the io scheduler. It then
 * parses the JSON reply with one shared Gson instance. All but four methods pass failures through
 * mapRefaceErrors, which turns HttpException status codes into typed exceptions. swapVideo and
 * checkStatus parse the same response type into the same Ready-or-Processing choice.
 */
package com.elmerio.faceswap.videoeditor.reface

import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.tenor.TENOR_API_KEY
import com.elmerio.faceswap.videoeditor.tenor.TrendingGifs
import com.elmerio.faceswap.videoeditor.util.HttpException
import com.elmerio.faceswap.videoeditor.util.RxHttp
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.Locale

/**
 * The three version strings become a path segment under base. imageTargetFaceVersion is used by
 * addImage, promoTargetFaceVersion by promo, and swapTargetFaceVersion by addVideo, addTenorVideo,
 * swapVideo and checkStatus.
 */
class RefaceApi(val imageTargetFaceVersion: String,
                val promoTargetFaceVersion: String,
                val swapTargetFaceVersion: String) {
    private val base = "https://api.swapservice.example/api/swap"
    private val baseV1 = "https://api.swapservice.example/api/swap/v1"
    private val http = RxHttp()
    /**
     * One Gson instance serves both request bodies and response parsing, including error bodies in
     * mapRefaceErrors. The registered adapter handles every HomeModule it meets, as in index().
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(HomeModule::class.java, HomeModuleDeserializer())
        .create()

    /**
     * Returns the response body string as-is, without JSON parsing, and HTTP errors reach the
     * caller without mapRefaceErrors.
     */
    fun getSignedUrl(extension: String): Single<String> {
        return http.get("$baseV1/getsignedurl?extension=$extension")
            .subscribeOn(Schedulers.io())
    }

    /**
     * PUTs the raw bytes to whatever URL is given. An unparseable mimeType yields a null media
     * type, so the body is sent without a content type. ignoreElement discards the reply, so
     * success is only completion, and errors are not mapped.
     */
    fun putFile(url: String, data: ByteArray, mimeType: String): Completable {
        return http.send(
            Request.Builder()
                .url(url)
                .put(data
                    .toRequestBody(mimeType.toMediaTypeOrNull()))
                .build())
            .subscribeOn(Schedulers.io())
            .ignoreElement()
    }

    /**
     * Pipeline order matters: parse the AddImageResponse, unwrap imageInfo, then map errors, so
     * HttpExceptions raised by the request become typed exceptions.
     */
    fun addImage(url: String, auth: Auth): Single<ImageInfo> {
        return http.post(
            "$base/$imageTargetFaceVersion/addimage",
            auth.toHeaders(),
            gson.toJson(AddImageRequest(url)))
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<AddImageResponse>(it) }
            .map { it.imageInfo }
            .mapRefaceErrors()
    }

    fun addVideo(url: String, auth: Auth): Single<VideoInfo> {
        // The numeric and boolean fields of the request are fixed here, and callers cannot set
        // them.
        val body = AddVideoRequest(url, 0f, 15f, false)

        return http.post("$base/$swapTargetFaceVersion/addvideo", auth.toHeaders(), gson.toJson(body))
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<AddVideoResponse>(it) }
            .map {it.videoInfo}
            .mapRefaceErrors()
    }

    fun addTenorVideo(url: String, tenorId: String, auth: Auth): Single<VideoInfo> {
        return http.post(
            "$base/$swapTargetFaceVersion/tenor/addvideo",
            auth.toHeaders(),
            gson.toJson(AddTenorVideoRequest(url, tenorId)))
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<AddVideoResponse>(it) }
            .map { it.videoInfo }
            .mapRefaceErrors()
    }

    fun swapVideo(
        videoId: String,
        facemapping: Map<String, Array<String>>,
        watermark: Boolean,
        auth: Auth,
        async: Boolean
    ): Single<SwapResult> {
        return http.post(
            "$base/$swapTargetFaceVersion/swapvideo",
            auth.toHeaders(),
            gson.toJson(SwapVideoRequest(videoId, facemapping, watermark, async)))
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<SwapVideoResponse>(it) }
            .map {
                // The presence of videoInfo picks the case. A reply with videoInfo gives
                // Ready(video_path), and one without it gives Processing(time_to_wait,
                // swapped_video_id).
                if (it.videoInfo != null) SwapResult.Ready(it.videoInfo.video_path)
                else SwapResult.Processing(it.time_to_wait, it.swapped_video_id)
            }
            .mapRefaceErrors()
    }

    /**
     * Uses the same response parsing and result choice as swapVideo, so callers can handle both
     * replies with one code path.
     */
    fun checkStatus(swapId: String, auth: Auth): Single<SwapResult> {
        return http.get("$base/$swapTargetFaceVersion/checkstatus/$swapId", auth.toHeaders())
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<SwapVideoResponse>(it) }
            .map {
                // Same rule as in swapVideo: videoInfo present means Ready, absent means
                // Processing.
                if (it.videoInfo != null) SwapResult.Ready(it.videoInfo.video_path)
                else SwapResult.Processing(it.time_to_wait, it.swapped_video_id)
            }
            .mapRefaceErrors()
    }

    /**
     * The reply is parsed straight into PromoResult, with no unwrapping step.
     */
    fun promo(faceId: String, promoId: Long, watermark: Boolean, auth: Auth): Single<PromoResult> {
        return http.post(
            "$base/$promoTargetFaceVersion/promo/who-am-i",
            auth.toHeaders(),
            gson.toJson(PromoRequest(faceId, promoId, watermark)))
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<PromoResult>(it) }
            .mapRefaceErrors()
    }

    fun auditorial(): Single<List<Auditorial>> {
        return http.get("$baseV1/auditorial")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<List<Auditorial>>(it) }
            .mapRefaceErrors()
    }

    /**
     * Errors are mapped before the ApiGif-to-Gif conversion, so only request and parse failures
     * pass through mapRefaceErrors.
     */
    fun auditorialVideos(auditorialId: Long): Single<List<Gif>> {
        return http.get("$baseV1/auditorial/$auditorialId/videos")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map(ApiGif::toGif) }
    }

    /**
     * Sends the fixed platform string "android" with the given ssaid, and the reply body is
     * dropped after error mapping.
     */
    fun removeUserData(ssaid: String, auth: Auth): Completable {
        return http.post(
            "$baseV1/remove-user-data",
            auth.toHeaders(),
            gson.toJson(RemoveUserDataRequest("android", ssaid)))
            .subscribeOn(Schedulers.io())
            .mapRefaceErrors()
            .ignoreElement()
    }

    /**
     * Like getSignedUrl, returns the raw body with no parsing or error mapping.
     */
    fun getPublicKey(): Single<String> {
        return http.get("$baseV1/get-public-key")
            .subscribeOn(Schedulers.io())
    }

    fun tagsList(): Single<List<String>> {
        return http.get("$baseV1/tag-list")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<List<String>>(it) }
            .mapRefaceErrors()
    }

    /**
     * The tag is placed as a path segment, so a tag containing "/" or spaces changes the URL.
     */
    fun tagVideos(tag: String): Single<List<Gif>> {
        return http.get("$baseV1/videos/$tag")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map(ApiGif::toGif) }
    }

    fun keywordVideos(keyword: String): Single<List<Gif>> {
        // The keyword is used directly as a path segment under baseV1.
        return http.get("$baseV1/$keyword")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map(ApiGif::toGif) }
    }

    fun tenorGifsByTag(tag: String, position: String): Single<TrendingGifs> {
        // Only the tag is URL-encoded, for example "happy cat" becomes "happy+cat". The key and
        // position are inserted as given.
        return http.get("$baseV1/tenor/search?q=${URLEncoder.encode(tag, "UTF-8")}&key=$TENOR_API_KEY&pos=$position")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<TrendingGifs>(it) }
            .mapRefaceErrors()
    }

    fun registerInstance(
        applicationId: String,
        appsflyerId: String,
        instanceId: String,
        intercomId: String,
        gaid: String,
        purchases: List<UserInstanceRegistrationRequestPurchase>,
        auth: Auth
    ): Single<UserInstanceRegistrationResponse> {
        // The constructor's argument order differs from this method's parameter order (purchases
        // comes second), so keep the two in step when editing.
        return http.post(
            "$baseV1/mobileHello",
            auth.toHeaders(),
            gson.toJson(UserInstanceRegistrationRequest(
                applicationId, purchases, appsflyerId, instanceId, intercomId, gaid))
            )
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<UserInstanceRegistrationResponse>(it) }
            .mapRefaceErrors()
    }

    /**
     * Loads the home layout, optionally for a country, using the Gson adapter registered for
     * HomeModule.
     */
    fun index(country: String?): Single<List<HomeModule<*>>> {
        var url = "$baseV1/index/layout"

            if (country != null)
                // Lowercasing with Locale.US keeps the result independent of the device locale.
                // For example, "US" gives "?locale=us", and a null country adds no query at all.
                url += "?locale=" + country.toLowerCase(Locale.US)


        return http.get(url)
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<List<HomeModule<*>>>(it) }
            .mapRefaceErrors()
    }

    /**
     * Calls a different host from the rest of the API and does not map errors, so an HttpException
     * reaches the caller unchanged.
     */
    fun localization(): Single<Localization> {
        return http
            .get("https://geo.swapservice.example/geolocale-out")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<Localization>(it) }
    }

    /**
     * The page number goes into the query as given, for example categoryId 7 and page 2 give
     * "/index/7?p=2".
     */
    fun indexCategoryPage(categoryId: Long, page: Int): Single<List<Gif>> {
        return http
            .get("$baseV1/index/$categoryId?p=$page")
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<List<ApiGif>>(it) }
            .mapRefaceErrors()
            .map { it.map(ApiGif::toGif) }
    }

    /**
     * Sent with null headers, so no auth is attached. The reply is parsed as a map from face id to
     * its list of versions.
     */
    fun faceVersions(faceIds: List<String>): Single<Map<String, List<String>>> {
        return http
            .post(
                "$baseV1/faceversions",
                null,
                gson.toJson(mapOf("face_ids" to faceIds))
            )
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<Map<String, List<String>>>(it) }
            .mapRefaceErrors()
    }

    /**
     * Uses a fixed "v2" path segment instead of any constructor version.
     */
    fun accountStatus(auth: Auth): Single<AccountStatus> {
        return http
            .get("$base/v2/account-status", auth.toHeaders())
            .subscribeOn(Schedulers.io())
            .map { gson.fromJson<AccountStatus>(it) }
            .mapRefaceErrors()
    }

    companion object {
        /**
         * The reified TypeToken keeps generic arguments, so List<ApiGif> is built as ApiGifs
         * rather than as the generic maps Gson produces for an erased List.
         */
        private inline fun <reified T> Gson.fromJson(json: String): T =
            this.fromJson(json, object : TypeToken<T>() {}.type)
    }

    /**
     * Only HttpException is translated. Every other error, including Gson parse failures from
     * earlier map steps, passes through unchanged.
     */
    private fun <T> Single<T>.mapRefaceErrors(): Single<T> {
        return onErrorResumeNext { e -> Single.error(if (e is HttpException) e.mapRefaceErrors() else e) }
    }

    /**
     * Translates status codes into typed exceptions, and any code not listed returns the original
     * exception.
     */
    private fun HttpException.mapRefaceErrors(): Exception {
        return when (code) {
            401 -> SwapsQuotaException()
            403 -> SafetyNetNegativeException()
            456 -> VideoFileIsTooLargeException()
            457 -> AddNewFaceException()
            // A 503 becomes AddNewFaceException only when the body contains that phrase, and
            // otherwise stays the original HttpException.
            503 -> if (body.contains("add a new face")) AddNewFaceException() else this
            459 -> TooManyPersonsInFrameException()
            460 -> {
                // The 460 body is parsed into SwapsLimit460, and its fields are copied into the
                // exception.
                val limit = gson.fromJson<SwapsLimit460>(body)
                FreeSwapsLimitException(limit.is_bro, limit.next_recovery, limit.full_recovery)
            }
            451 -> UnableToDecodeException()
            452 -> ZeroVideoException()
            453 -> VideoTooShortException()
            454 -> VideoTooLongException()
            426 -> UpdateRequiredException()
            // The 412 body's error.code selects the exception: 0, 1 and 2 map explicitly, and any
            // other value falls back to NoFaceException.
            412 -> when (gson.fromJson<AddImage412>(body).error.code) {
                0 -> NoFaceException()
                1 -> BadPhotoQualityException()
                2 -> TooManyFacesException()
                else -> NoFaceException()
            }
            // A 400 body may carry another status code as "NNN: message"; map that one instead.
            400 -> body.replace("^\"|\"$".toRegex(), "")
                .let {
                    // Surrounding quotes are stripped first. For example, the body "\"451: bad
                    // video\"" becomes "451: bad video", which matches. It is rebuilt as
                    // HttpException(451, "bad video") and maps to UnableToDecodeException.
                    if (it.matches("^\\d\\d\\d:.*".toRegex()))
                        HttpException(it.substring(0..2).toInt(), it.substring(5)).mapRefaceErrors()
                    else
                        this
                }
            else -> this
        }
    }
}

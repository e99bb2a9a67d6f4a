/*
 * Turns the app's billing streams into LiveData for the purchase screen, each built when first
 * read. Prices go Loading, then Success or Failure, and are subscribed only while observed; events
 * and the purchase result subscribe at once, post into MutableLiveData, and hold their
 * subscriptions in subs until onCleared.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.SkuDetails
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.CompositeDisposable

/**
 * ViewModel для покупки подписки
 */
class BuyViewModel(application: Application) : AndroidViewModel(application) {

    // сведения о покупках в Google Play (цены и т.п.)
    val skuDetails: LiveData<LiveResult<List<SkuDetails>>> by lazy { skuDetails() }

    // внутренние события с состоянием биллинга
    val billingEvents: LiveData<String> by lazy { billingEvents() }

    // результат успешной покупки, синхронизации или ошибка
    val purchaseDone: LiveData<LiveResult<Boolean>> by lazy { purchaseDone() }

    // сбрасываемые подписки
    private val subs: CompositeDisposable = CompositeDisposable()

    /*
     * Информация по продуктам
     */
    private fun skuDetails() = refaceApp(this)
        .billing
        .skuDetails
        .toObservable()
        .map<LiveResult<List<SkuDetails>>> { LiveResult.Success(it) }
        .onErrorReturn { LiveResult.Failure(it) }
        .startWith(LiveResult.Loading())
        .toFlowable(BackpressureStrategy.BUFFER)
        .let { LiveDataReactiveStreams.fromPublisher(it) }

    /*
     * подписка на эвенты
     */
    private fun billingEvents(): LiveData<String> {
        // postValue lets the billing stream emit on any thread; observers get the value on the
        // main thread.
        val data = MutableLiveData<String>()

        // Runs from the first read of billingEvents until onCleared; only the action name of each
        // event is passed on.
        refaceApp(this)
            .billing
            .billingEvents
            .map { it.action }
            .doOnNext(data::postValue)
            .subscribe()
            .disposedBy(subs)

        return data
    }

    /*
     * подписка на покупку
     */
    private fun purchaseDone(): LiveData<LiveResult<Boolean>> {
        val liveResult = MutableLiveData<LiveResult<Boolean>>()

        // take(1) means only the first update with broPurchased or pending set starts a sync, and
        // the stream then ends; without such an update the result stays empty.
        refaceApp(this)
            .billing
            .billingEvents
            .filter { it.action == "onPurchasesUpdated" }
            .filter { refaceApp(this).billing.broPurchased || refaceApp(this).billing.pending }
            .take(1)
            .flatMapCompletable { refaceApp(this).syncPurchases() }
            .subscribe(
                { liveResult.postValue(LiveResult.Success(true)) },
                {
                    // Reported with the class name as tag before the failure is posted.
                    sentryError(javaClass.simpleName, "error syncing purchases on buy", it)
                    liveResult.postValue(LiveResult.Failure(it))
                })
            .disposedBy(subs)

        return liveResult
    }

    /*
     * очистка поулчателей сообщений
     */
    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription held, including a sync still in flight.
        subs.clear()
    }
}

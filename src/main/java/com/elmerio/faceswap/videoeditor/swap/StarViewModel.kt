/*
 * Holds a Gif's favourite state. It is read from a database star table that is watched for
 * changes, and it is changed by inserting or deleting the star row. toggleStar never sets star
 * directly. The UI updates when the watched query emits again after the write. Every subscription
 * is collected in one CompositeDisposable, which is cleared when the ViewModel is cleared.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.data.Star
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class StarViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var gif: Gif

    /**
     * Lazy, so gif must be assigned before the first read of star, or the lateinit access throws.
     */
    val star: MutableLiveData<Boolean> by lazy { observeStar() }

    private val disposable = CompositeDisposable()

    private fun observeStar(): MutableLiveData<Boolean> {
        val starData = MutableLiveData<Boolean>()

        refaceApp().db.starDao().watch(gif.id)
            .subscribe({
                // Any matching row counts as starred. postValue allows the emission to come from a
                // background thread.
                starData.postValue(it.isNotEmpty())
            }, {
                Log.e(TAG, "error loading star ${gif.id} from db $it")
            }).disposedBy(disposable)

        return starData
    }

    fun toggleStar() {
        // The current LiveData value decides the direction, so a null value means no write.
        star.value?.let {
            if (it) {
                refaceApp().db.starDao().delete(gif.id)
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                    }, {
                        sentryError(TAG, "error deleting star ${gif.id} $it }")
                    }).disposedBy(disposable)
            } else {
                val newStar = Star(gif.id, System.currentTimeMillis())
                // The gif row is saved first. Only after it completes does andThen save the star,
                // which refers to it by gif.id.
                refaceApp().db.gifDao().save(gif)
                    .subscribeOn(Schedulers.io())
                    .andThen(
                        refaceApp().db.starDao().save(newStar)
                            .subscribeOn(Schedulers.io())
                    )
                    .subscribe({
                    }, {
                        sentryError(TAG, "error saving star ${gif.id} $it }")
                    }).disposedBy(disposable)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        // clear cancels the table watch and any write still running.
        disposable.clear()
    }

    companion object {
        private val TAG: String = StarViewModel::class.java.simpleName
    }
}

// Stand-in for lifecycle-reactivestreams' androidx.lifecycle.LiveDataReactiveStreams: the served 2.10.0 is a Kotlin file
// facade that the app's Kotlin calls LiveDataReactiveStreams.fromPublisher(...) can't reach.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public final class LiveDataReactiveStreams {
    private LiveDataReactiveStreams() {
    }

    /**
     * Subscribes to the publisher while the LiveData has active observers and cancels when it has none; each item is
     * posted as the value. An error is rethrown on the main thread, as LiveData can't carry it.
     */
    public static <T> LiveData<T> fromPublisher(final Publisher<T> publisher) {
        return new LiveData<T>() {
            private Forwarder current;

            @Override
            protected void onActive() {
                current = new Forwarder();
                publisher.subscribe(current);
            }

            @Override
            protected void onInactive() {
                current.cancel();
            }

            final class Forwarder implements Subscriber<T> {
                private Subscription subscription;
                private volatile boolean cancelled;

                @Override
                public synchronized void onSubscribe(Subscription s) {
                    subscription = s;
                    if (cancelled) s.cancel(); else s.request(Long.MAX_VALUE);
                }

                @Override
                public void onNext(T item) {
                    if (!cancelled) postValue(item);
                }

                @Override
                public void onError(final Throwable error) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        throw new RuntimeException("fromPublisher: the publisher failed; map errors to values upstream", error);
                    });
                }

                @Override
                public void onComplete() {
                }

                synchronized void cancel() {
                    cancelled = true;
                    if (subscription != null) subscription.cancel();
                }
            }
        };
    }
}

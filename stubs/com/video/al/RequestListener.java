// Stand-in for the private ad SDK's com.video.al.RequestListener (served nowhere): AdCenter's start-up and screen reports.
package com.video.al;

public interface RequestListener {
    /** status 1: the SDK is ready and ads are on. */
    void onFinish(int status, String data);

    /** An activity was created. */
    void onScreenCreated(Object screen);

    /** An activity was started. */
    void onScreenStart(Object screen);

    void onUpdate(boolean updated);
}

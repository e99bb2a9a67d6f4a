// Stand-in for the private ad SDK's com.video.al.AdsListener (served nowhere): the life of the ad for a placement param.
package com.video.al;

public interface AdsListener {
    void onDismissed(String param);

    void onError(String param, String message);

    void onLoaded(String param);

    void onStartLoad(String param);

    void onAdOpened(String param);
}

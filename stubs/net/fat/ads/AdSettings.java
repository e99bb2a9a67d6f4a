// Stand-in for the private ad SDK's net.fat.ads.AdSettings (served nowhere): test settings, which a stand-in ad network
// without real ads has no use for.
package net.fat.ads;

public final class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceId) {
    }

    public static void setTestMode(boolean testMode) {
    }
}

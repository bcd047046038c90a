/*
 * Mutable static ad settings: ads start on, with banners at the bottom.
 */
package in.mellavo.common;

public class AdsConfig {
    public static boolean adsEnabled = true;
    public static String defaultBannerPosition = "BOTTOM";

    public static boolean isAdsEnabled() {
        return adsEnabled;
    }
}

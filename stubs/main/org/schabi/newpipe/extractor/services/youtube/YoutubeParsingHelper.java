/* Stand-in for the NewPipe Extractor library (stubs/), written from its callers in online/YouTube.kt. */
package org.schabi.newpipe.extractor.services.youtube;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Which YouTube client a streaming URL was issued for, read from its "c" query parameter
 * (…&c=ANDROID&…), and the User-Agent each client sends. The locale's country goes into the
 * mobile agents; null means US.
 */
public final class YoutubeParsingHelper {
    private YoutubeParsingHelper() {}

    private static boolean issuedFor(String url, String client) {
        return Pattern.compile("[?&]c=" + client + "(?:&|$)").matcher(url).find();
    }

    private static String country(Locale locale) {
        return locale == null || locale.getCountry().isEmpty() ? "US" : locale.getCountry();
    }

    public static boolean isAndroidStreamingUrl(String url) { return issuedFor(url, "ANDROID"); }

    public static boolean isIosStreamingUrl(String url) { return issuedFor(url, "IOS"); }

    public static boolean isVisionOsStreamingUrl(String url) { return issuedFor(url, "VISIONOS"); }

    public static boolean isWebStreamingUrl(String url) { return issuedFor(url, "WEB"); }

    public static boolean isWebEmbeddedPlayerStreamingUrl(String url) {
        return issuedFor(url, "WEB_EMBEDDED_PLAYER");
    }

    public static String getAndroidUserAgent(Locale locale) {
        return "com.google.android.youtube/19.28.35 (Linux; U; Android 15; " + country(locale) + ") gzip";
    }

    public static String getIosUserAgent(Locale locale) {
        return "com.google.ios.youtube/19.28.1 (iPhone16,2; U; CPU iOS 18_1 like Mac OS X; " + country(locale) + ")";
    }

    /** Apple Vision Pro's Safari; it names no country. */
    public static String getVisionOsUserAgent(Locale locale) {
        return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/2.0 Safari/605.1.15";
    }
}

/*
 * Static helpers that each forward one call to an Android platform builder, WindowInsets or
 * PackageManager. Callers reach these API-level-specific methods through one class. The class
 * holds no state and needs no call order. Each helper either returns what the platform call
 * returns or changes the passed builder in place.
 */
package androidx.camera.camera2.internal.compat.quirk;

import android.content.pm.Checksum;
import android.content.pm.PackageManager;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

import com.google.android.gms.internal.ads.se;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public final class PlaybackMetricsFactory {
    public static PlaybackMetrics.Builder applyPlayerName(PlaybackMetrics.Builder builder) {
        // Sets a fixed player name and returns the same builder, so calls can be chained.
        return builder.setPlayerName("AndroidXMedia3");
    }

    public static PlaybackStateEvent.Builder newPlaybackStateEventBuilder() {
        return new PlaybackStateEvent.Builder();
    }

    public static RoundedCorner getRoundedCornerTopRight(WindowInsets windowInsets) {
        // Reads only the top-right corner, and the result may be null when the display reports no
        // corner there.
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static void requestPackageChecksums(PackageManager packageManager, String packageName, ArrayList trustedInstallers, se listener) throws PackageManager.NameNotFoundException, CertificateEncodingException {
        // Requests whole-file SHA-256 checksums of the named package with split APKs excluded
        // (false). Results arrive asynchronously through the listener, and an unknown package
        // throws NameNotFoundException.
        packageManager.requestChecksums(packageName, false, Checksum.TYPE_WHOLE_SHA256, trustedInstallers, listener);
    }

    public static void applyAudioUnderrunCount(PlaybackMetrics.Builder builder, int count) {
        // The setter's returned builder is discarded because the passed builder is changed in
        // place; the two setters below work the same way.
        builder.setAudioUnderrunCount(count);
    }

    public static void applySampleMimeType(TrackChangeEvent.Builder builder, String mimeType) {
        builder.setSampleMimeType(mimeType);
    }

    public static void applyContentExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }
}

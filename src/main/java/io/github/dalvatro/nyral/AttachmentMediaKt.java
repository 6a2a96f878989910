/*
 * Reads media facts for an attachment through the host's content resolver: the codec of the first
 * video track, the duration in milliseconds, and a JSON metadata summary. Every function swallows
 * failures and returns an empty value instead ("", 0 or null), so callers cannot tell a failed
 * probe from missing data. Each function releases its MediaExtractor or MediaMetadataRetriever in
 * finally, and errors from release are ignored as well.
 */
package io.github.dalvatro.nyral;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONObject;

public final class AttachmentMediaKt {
    /**
     * Returns "" when the descriptor cannot be opened, when no track is video, or when any step
     * throws.
     */
    public static final String videoCodecMime(AttachmentSender sender, Uri uri) {
        Intrinsics.checkNotNullParameter(sender, "<this>");
        Intrinsics.checkNotNullParameter(uri, "uri");
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            AssetFileDescriptor descriptor = sender.getHost$app_release().getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor == null) {
                return "";
            }
            try {
                // Giving the start offset and declared length makes the extractor read only the
                // asset's own byte range.
                extractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getDeclaredLength());
            } catch (Throwable e) {
                CloseableKt.closeFinally(descriptor, e);
                throw e;
            }
            descriptor.close();
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                String mime = null;
                try {
                    // A track whose format cannot be read is skipped, and the loop moves on to the
                    // next track.
                    mime = extractor.getTrackFormat(i).getString("mime");
                } catch (Throwable ignored) {
                }
                // First video track decides the codec.
                if (mime != null && StringsKt.startsWith(mime, "video/", false)) {
                    return mime;
                }
            }
            return "";
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns 0 when the source cannot be opened, the duration is missing, or it is not a whole
     * number.
     */
    public static final long audioDurationMs(AttachmentSender sender, Uri uri) {
        Intrinsics.checkNotNullParameter(sender, "<this>");
        Intrinsics.checkNotNullParameter(uri, "uri");
        long durationMs = 0L;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sender.getHost$app_release(), uri);
            // Key 9 is MediaMetadataRetriever.METADATA_KEY_DURATION, returned as a millisecond
            // string.
            String raw = retriever.extractMetadata(9);
            if (raw != null) {
                Long parsed = StringsKt.toLongOrNull(raw);
                if (parsed != null) {
                    durationMs = parsed;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
        return durationMs;
    }

    /**
     * Same steps as audioDurationMs, reading the duration key of the video source.
     */
    public static final long videoDurationMs(AttachmentSender sender, Uri uri) {
        Intrinsics.checkNotNullParameter(sender, "<this>");
        Intrinsics.checkNotNullParameter(uri, "uri");
        long durationMs = 0L;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sender.getHost$app_release(), uri);
            String raw = retriever.extractMetadata(9);
            if (raw != null) {
                Long parsed = StringsKt.toLongOrNull(raw);
                if (parsed != null) {
                    durationMs = parsed;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
        return durationMs;
    }

    /**
     * Returns null if opening the source or building the JSON throws. Name, size, mime and
     * duration come from the caller; only width, height and frame rate are read here.
     */
    public static final JSONObject videoMetaJson(AttachmentSender sender, Uri uri, String name, long size, String mime, long durationMs) {
        Intrinsics.checkNotNullParameter(sender, "<this>");
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mime, "mime");
        JSONObject meta = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sender.getHost$app_release(), uri);
            // Keys 18 and 19 are the video width and height; a missing or non-numeric value is
            // stored as 0.
            String rawWidth = retriever.extractMetadata(18);
            Integer parsedWidth = rawWidth != null ? StringsKt.toIntOrNull(rawWidth) : null;
            int w = parsedWidth != null ? parsedWidth : 0;
            String rawHeight = retriever.extractMetadata(19);
            Integer parsedHeight = rawHeight != null ? StringsKt.toIntOrNull(rawHeight) : null;
            int h = parsedHeight != null ? parsedHeight : 0;
            // Key 25 is the capture frame rate, kept as the raw string, or "" when absent.
            String rawFps = retriever.extractMetadata(25);
            String fps = rawFps == null ? "" : rawFps;
            // durationSec is rounded to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
            // createdAt is the current wall-clock time in milliseconds.
            meta = new JSONObject().put("name", name).put("mime", mime).put("size", size).put("durationMs", durationMs).put("durationSec", (durationMs + 500) / 1000).put("width", w).put("height", h).put("fps", fps).put("createdAt", System.currentTimeMillis());
        } catch (Throwable ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
        return meta;
    }
}

package io.github.dalvatro.nyral;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MainActivityUserContentKt {

    /**
     * 把 src 等比缩放到恰好覆盖 maxW×maxH，再居中裁剪成该尺寸；中间缩放图若不是 src 则回收。
     */
    public static final Bitmap centerCropBitmap(MainActivity mainActivity, Bitmap src, int maxW, int maxH) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        Intrinsics.checkNotNullParameter(src, "src");
        // The larger ratio makes the scaled bitmap cover both bounds. For example, a 200x100
        // source into 96x96 gives max(0.48, 0.96) = 0.96, so the scaled bitmap is 192x96.
        float scale = Math.max(((float) maxW) / ((float) src.getWidth()), ((float) maxH) / ((float) src.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(scaled, "createBitmap(...)");
        // Continuing the example, x = (192 - 96) / 2 = 48 and y = 0, so the crop takes the
        // horizontal middle. Clamping at 0 guards against float rounding making the scaled size a
        // hair smaller than the target.
        int x = (int) ((((float) scaled.getWidth()) - maxW) / 2.0f);
        if (x < 0) x = 0;
        int y = (int) ((((float) scaled.getHeight()) - maxH) / 2.0f);
        Bitmap nb = Bitmap.createBitmap(scaled, x, y >= 0 ? y : 0, maxW, maxH);
        Intrinsics.checkNotNullExpressionValue(nb, "createBitmap(...)");
        // createBitmap can hand back src itself, so only a distinct intermediate is recycled. src
        // stays with the caller.
        if (scaled != src) scaled.recycle();
        return nb;
    }

    /**
     * 把内容中的附件标记 [标签](att://文件名) 渲染为 span：表情、图片、视频缩略图（或生成中的占位底图）、
     * 音频条或文件卡片；点击打开附件预览。出错时返回已处理到的结果。
     */
    public static final CharSequence renderUserContent(MainActivity mainActivity, String content) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        Intrinsics.checkNotNullParameter(content, "content");
        // In chat mode media use the full chatMaxW. Otherwise they use chatMaxW minus 24dp,
        // floored at 120dp. For example, at density 2 a chatMaxW of 600 gives 552, while a
        // chatMaxW of 250 gives 202, which is raised to 240.
        int mediaW;
        if (ModeConfig.INSTANCE.chatMode()) {
            mediaW = mainActivity.chatMaxW$app_release();
        } else {
            int maxBubW = mainActivity.chatMaxW$app_release() - mainActivity.dp$app_release(24);
            int minBubW = mainActivity.dp$app_release(120);
            mediaW = maxBubW < minBubW ? minBubW : maxBubW;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder(content);
        try {
            Regex pattern = new Regex("\\[(.+?)\\]\\(att://([^)]+)\\)");
            List<MatchResult> matches = SequencesKt.toList(pattern.findAll(content, 0));
            // allFiles is in reading order and keeps duplicates. indexOf returns the first
            // occurrence, so a repeated file always opens at its first index.
            final List<String> allFiles = SequencesKt.toList(SequencesKt.map(pattern.findAll(content, 0), MarkerFileName.INSTANCE));
            // 从后往前处理，替换文本时不影响前面匹配的位置
            List<MatchResult> sortedMatches = CollectionsKt.reversed(matches);
            for (MatchResult matchResult : sortedMatches) {
                final String label = matchResult.getGroupValues().get(1);
                final String fileName = matchResult.getGroupValues().get(2);
                final int placeholderStart = matchResult.getRange().getFirst();
                // Range.last is inclusive, so 1 is added to get the exclusive end that setSpan and
                // replace expect.
                final int placeholderEnd = matchResult.getRange().getLast() + 1;
                final File file = AttachmentStore.INSTANCE.fileOf(mainActivity, fileName);
                // A file that cannot be found gets an empty mime. None of the image, video or
                // sticker branches match it, so it ends up as a file card.
                final String mime = file != null ? AttachmentStore.INSTANCE.mimeOf(mainActivity, fileName) : "";
                final Bitmap imageBitmap = (file != null && StringsKt.startsWith(mime, "image/", false))
                        ? UiKitKt.decodeAttachmentBitmap(file, mainActivity.getResources().getDisplayMetrics().density)
                        : null;
                // If this yields no thumbnail, the pending-thumbnail branch below may still draw a
                // placeholder.
                final Bitmap videoThumb = (file != null && StringsKt.startsWith(mime, "video/", false))
                        ? UiThumbBgKt.decodeVideoThumbnailBg(file, mainActivity.getResources().getDisplayMetrics().density, mainActivity)
                        : null;
                // A sticker needs both the "表情:" label prefix and an existing file. Without the
                // file, the marker falls through the other branches.
                if (StringsKt.startsWith(label, "表情:", false) && file != null) {
                    int stickerSize = mainActivity.dp$app_release(96);
                    boolean isVideo = StringsKt.startsWith(mime, "video/", false);
                    // A sticker counts as video either by its mime or by a ".mp4" name in any
                    // letter case.
                    if (isVideo || StringsKt.endsWith(fileName.toLowerCase(Locale.ROOT), ".mp4", false)) {
                        Bitmap thumb = UiThumbBgKt.peekVideoThumb(file);
                        // When no thumbnail is cached yet, this call's result is not used and no
                        // span is set. The marker text shows as written in this render.
                        if (thumb == null) UiThumbBgKt.decodeVideoThumbnailBg(file, mainActivity.getResources().getDisplayMetrics().density, mainActivity);
                        if (thumb != null) {
                            Bitmap cropped = centerCropBitmap(mainActivity, thumb, stickerSize, stickerSize);
                            // Stickers pass 0 to roundedBitmap, whereas images and videos pass
                            // 14dp.
                            Bitmap rounded = UiKitKt.roundedBitmap(cropped, 0);
                            Drawable d = new BitmapDrawable(mainActivity.getResources(), rounded);
                            d.setBounds(0, 0, stickerSize, stickerSize);
                            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The image covers the whole
                            // marker text, which stays in the buffer underneath.
                            spannable.setSpan(new BubbleImageSpan(d), placeholderStart, placeholderEnd, 33);
                            spannable.setSpan(new ClickableSpan() {
                                public void onClick(View view) {
                                    Intrinsics.checkNotNullParameter(view, "widget");
                                    MediaPreviewsKt.openAttachmentPreview(mainActivity, allFiles, allFiles.indexOf(fileName));
                                }
                            }, placeholderStart, placeholderEnd, 33);
                        }
                    } else {
                        Bitmap sticker = null;
                        // A decode failure is swallowed and leaves sticker null, so the marker is
                        // left as plain text.
                        try { sticker = UiKitKt.decodeAttachmentBitmap(file, mainActivity.getResources().getDisplayMetrics().density); } catch (Exception ignored) {}
                        if (sticker != null) {
                            Bitmap cropped = centerCropBitmap(mainActivity, sticker, stickerSize, stickerSize);
                            Bitmap rounded = UiKitKt.roundedBitmap(cropped, 0);
                            Drawable d = new BitmapDrawable(mainActivity.getResources(), rounded);
                            d.setBounds(0, 0, stickerSize, stickerSize);
                            spannable.setSpan(new BubbleImageSpan(d), placeholderStart, placeholderEnd, 33);
                            spannable.setSpan(new ClickableSpan() {
                                public void onClick(View view) {
                                    Intrinsics.checkNotNullParameter(view, "widget");
                                    MediaPreviewsKt.openAttachmentPreview(mainActivity, allFiles, allFiles.indexOf(fileName));
                                }
                            }, placeholderStart, placeholderEnd, 33);
                        }
                    }
                } else if (imageBitmap != null) {
                    // The scale is capped at 1, so images only shrink to mediaW. For example, a
                    // 1104x800 image with mediaW 552 becomes 552x400, while a 300x200 image keeps
                    // its size.
                    float scale = ((float) mediaW) / ((float) imageBitmap.getWidth());
                    if (scale > 1.0f) scale = 1.0f;
                    int dw = (int) (imageBitmap.getWidth() * scale);
                    if (dw < 1) dw = 1;
                    int dh = (int) (imageBitmap.getHeight() * scale);
                    if (dh < 1) dh = 1;
                    // When no resize is needed, a mutable same-size ARGB_8888 copy is used instead
                    // of scaling.
                    Bitmap scaled = (dw == imageBitmap.getWidth() && dh == imageBitmap.getHeight())
                            ? imageBitmap.copy(Bitmap.Config.ARGB_8888, true)
                            : Bitmap.createScaledBitmap(imageBitmap, dw, dh, true);
                    Intrinsics.checkNotNull(scaled);
                    Bitmap rounded = UiKitKt.roundedBitmap(scaled, mainActivity.dp$app_release(14));
                    Drawable d = new BitmapDrawable(mainActivity.getResources(), rounded);
                    d.setBounds(0, 0, rounded.getWidth(), rounded.getHeight());
                    spannable.setSpan(new BubbleImageSpan(d), placeholderStart, placeholderEnd, 33);
                    spannable.setSpan(new ClickableSpan() {
                        public void onClick(View view) {
                            Intrinsics.checkNotNullParameter(view, "widget");
                            MediaPreviewsKt.openAttachmentPreview(mainActivity, allFiles, allFiles.indexOf(fileName));
                        }
                    }, placeholderStart, placeholderEnd, 33);
                } else if (videoThumb != null) {
                    // The height is 9/16 of mediaW, clamped to between 60dp and 340dp. For
                    // example, at density 2 with mediaW 552 the height is 310, which lies within
                    // 120 to 680.
                    int r = (mediaW * 9) / 16;
                    int r2 = mainActivity.dp$app_release(340);
                    if (r > r2) r = r2;
                    int r3 = mainActivity.dp$app_release(60);
                    if (r < r3) r = r3;
                    Bitmap cropped = centerCropBitmap(mainActivity, videoThumb, mediaW, r);
                    Bitmap rounded2 = UiKitKt.roundedBitmap(cropped, mainActivity.dp$app_release(14));
                    Drawable d = new BitmapDrawable(mainActivity.getResources(), rounded2);
                    d.setBounds(0, 0, rounded2.getWidth(), rounded2.getHeight());
                    spannable.setSpan(new BubbleImageSpan(d), placeholderStart, placeholderEnd, 33);
                    spannable.setSpan(new ClickableSpan() {
                        public void onClick(View view) {
                            Intrinsics.checkNotNullParameter(view, "widget");
                            MediaPreviewsKt.openAttachmentPreview(mainActivity, allFiles, allFiles.indexOf(fileName));
                        }
                    }, placeholderStart, placeholderEnd, 33);
                } else if (file != null && StringsKt.startsWith(mime, "video/", false) && UiThumbKt.isThumbPending(fileName)) {
                    int r4 = (mediaW * 9) / 16;
                    int r5 = mainActivity.dp$app_release(340);
                    if (r4 > r5) r4 = r5;
                    int r6 = mainActivity.dp$app_release(60);
                    if (r4 < r6) r4 = r6;
                    Bitmap cached = Bitmap.createBitmap(mediaW, r4, Bitmap.Config.ARGB_8888);
                    Intrinsics.checkNotNullExpressionValue(cached, "createBitmap(...)");
                    cached.eraseColor(-15723752); // #101318 深色底
                    Bitmap rounded2 = UiKitKt.roundedBitmap(cached, mainActivity.dp$app_release(14));
                    // The plain fill is recycled only when roundedBitmap returned a different
                    // bitmap.
                    if (rounded2 != cached) cached.recycle();
                    Drawable d = new BitmapDrawable(mainActivity.getResources(), rounded2);
                    d.setBounds(0, 0, rounded2.getWidth(), rounded2.getHeight());
                    spannable.setSpan(new BubbleImageSpan(d), placeholderStart, placeholderEnd, 33);
                    spannable.setSpan(new ClickableSpan() {
                        public void onClick(View view) {
                            Intrinsics.checkNotNullParameter(view, "widget");
                            MediaPreviewsKt.openAttachmentPreview(mainActivity, allFiles, allFiles.indexOf(fileName));
                        }
                    }, placeholderStart, placeholderEnd, 33);
                } else {
                    // Audio needs the exact label "音频" and an existing file. Unlike the other
                    // kinds, it gets no click span here.
                    if (file != null && label.equals("音频")) {
                        long durMs = UiKitKt.audioDurationMs(file);
                        boolean isPlaying = false;
                        // The icon and wave show as playing only for the file named as playing,
                        // and only while the player reports isPlaying.
                        if (fileName.equals(mainActivity.getPlayingFileName$app_release())) {
                            MediaPlayer player = mainActivity.getAudioPlayer$app_release();
                            isPlaying = player != null && player.isPlaying();
                        }
                        // The marker is replaced by new text, which changes the length. This is
                        // why matches run back to front. Offset 0 holds the play icon and offset 3
                        // holds the wave, each on a U+FFFC character, followed by the duration.
                        String placeholder = "￼  ￼  " + UiKitKt.fmtDuration(durMs) + "  ";
                        spannable.replace(placeholderStart, placeholderEnd, placeholder);
                        spannable.setSpan(new PlayPauseIconSpan(mainActivity.dp$app_release(22), isPlaying), placeholderStart, placeholderStart + 1, 33);
                        int waveStart = placeholderStart + 3;
                        int waveEnd = placeholderStart + 4;
                        spannable.setSpan(new WaveSpan(mainActivity.getWaveState$app_release(), isPlaying, mainActivity.getResources().getDisplayMetrics().density), waveStart, waveEnd, 33);
                    } else {
                        // The "文件:" prefix is stripped first, then "视频:". A blank result falls
                        // back to the raw file name.
                        String displayName = StringsKt.removePrefix(StringsKt.removePrefix(label, "文件:"), "视频:");
                        if (StringsKt.isBlank(displayName)) displayName = fileName;
                        // Flag 1 is Paint.ANTI_ALIAS_FLAG. The size is 15sp converted to pixels,
                        // matching the card text, so the width check is in the same units as
                        // maxNamePx.
                        TextPaint tp = new TextPaint(1);
                        tp.setTextSize(mainActivity.getResources().getDisplayMetrics().scaledDensity * 15.0f);
                        int maxNamePx = UiKitKt.fileCardNameMaxWidth(mainActivity.getResources().getDisplayMetrics().scaledDensity);
                        if (tp.measureText(displayName) > maxNamePx) {
                            // Middle ellipsizing keeps the start of the name and the extension
                            // visible.
                            displayName = TextUtils.ellipsize(displayName, tp, (float) maxNamePx, TextUtils.TruncateAt.MIDDLE).toString();
                        }
                        String badge = UiKitKt.badgeOf(mime, fileName);
                        String placeholder = "￼  " + displayName;
                        spannable.replace(placeholderStart, placeholderEnd, placeholder);
                        // The badge is drawn on the leading U+FFFC character. The click span below
                        // covers the whole card text.
                        spannable.setSpan(new BadgeSpan(badge, mainActivity.getResources().getDisplayMetrics().density), placeholderStart, placeholderStart + 1, 33);
                        spannable.setSpan(new ClickableSpan() {
                            public void onClick(View view) {
                                Intrinsics.checkNotNullParameter(view, "widget");
                                MediaPreviewsKt.openAttachmentPreview(mainActivity, allFiles, allFiles.indexOf(fileName));
                            }

                            public void updateDrawState(TextPaint ds) {
                                Intrinsics.checkNotNullParameter(ds, "ds");
                                super.updateDrawState(ds);
                                // Drops the link underline and recolors the text to the user
                                // bubble text color, so the card does not look like a hyperlink.
                                ds.setUnderlineText(false);
                                ds.setColor(mainActivity.getBUBBLE_USER_TEXT$app_release());
                            }
                        }, placeholderStart, placeholderStart + placeholder.length(), 33);
                    }
                }
            }
        } catch (Exception ignored) {}
        return spannable;
    }
}

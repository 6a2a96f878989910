/*
 * Checks how sent attachments look in the user's chat bubble. Images and video frames become
 * BubbleImageSpans whose ClickableSpans open preview dialogs; PDFs and other files become tappable
 * cards; audio becomes a play bar with a play/pause icon; and video-only messages play inline up
 * to ExoGate's limit, after which they fall back to thumbnails. Rows are found through the
 * RecyclerView's view holders, so both tests use a very tall screen. Work that finishes later,
 * such as video frames, PDF pages and failed reads, is awaited by loops of idle and sleep with a
 * five-second deadline.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AttachmentBubblesTest extends MediaHarness {
    /**
     * Video names differ from run to run: stored keys come from Robolectric's clock, which starts
     * at the same time in every test, and the thumbnail caches are static.
     */
    private final String unique = Long.toHexString(new java.util.Random().nextLong()).substring(0, 6) + "-";

    /** The user bubble whose text carries attachment spans of this kind. */
    private TextView bubbleWith(Class<?> span) {
        // Returns the first TextView, in depth-first order, whose Spanned text has at least one
        // span of the given class, or null if there is none.
        return find(a.getChatRec(), v -> v instanceof TextView && ((TextView) v).getText() instanceof Spanned
                && ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).length(), span).length > 0);
    }

    /**
     * Walks back from the last chat row to the newest ChatRow.User. It expects at least one user
     * row: with none, the index drops below zero and get throws.
     */
    private int lastUserPos() {
        java.util.List<ChatRow> rows = a.getChatRows$app_release();
        int pos = rows.size() - 1;
        while (!(rows.get(pos) instanceof ChatRow.User)) pos--;
        return pos;
    }

    /** The bubble of the newest user message. */
    private TextView lastUserBubble() {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and this
        // line would then fail; the tall-screen qualifier keeps the row present.
        View row = a.getChatRec().findViewHolderForAdapterPosition(lastUserPos()).itemView;
        return find(row, v -> v instanceof TextView && ((TextView) v).getText() instanceof Spanned);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), p);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Asserts that the latest dialog is showing, collects its texts, then dismisses it so that it
     * is not left open over the next preview.
     */
    private String latestDialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        String shown = text(d.getWindow().getDecorView());
        d.dismiss();
        return shown;
    }

    /** Picks these files, gives each stored video a first frame, and sends them as one message. */
    private void sendFiles(String text, android.net.Uri... uris) throws Exception {
        pick(fileEntry(), uris);
        // The chips are awaited first, so the pending list is complete before it is scanned for
        // videos.
        awaitChips(uris.length);
        for (LocalEngine.Attachment att : a.getPendingAttachments()) {
            if (att.getMime().startsWith("video/")) {
                // Each video's frame is registered under its stored file's path before sending, so
                // the frame is there when the bubble is built.
                ShadowMediaMetadataRetriever.addFrame(AttachmentStore.INSTANCE.fileOf(a, key(att)).getAbsolutePath(), 0, frame());
            }
        }
        send(text);
        await(null);
    }

    /**
     * A solid magenta 64x36 bitmap, used as every video's first frame.
     */
    private static Bitmap frame() {
        Bitmap b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.MAGENTA);
        return b;
    }

    private static int images(TextView t) {
        Spanned text = (Spanned) t.getText();
        return text.getSpans(0, text.length(), BubbleImageSpan.class).length;
    }

    private static ClickableSpan[] taps(TextView t) {
        Spanned text = (Spanned) t.getText();
        ClickableSpan[] taps = text.getSpans(0, text.length(), ClickableSpan.class);
        // The spans are sorted by start offset, so index 0 is the first attachment in the text,
        // matching the order in which the files were sent.
        Arrays.sort(taps, Comparator.comparingInt(text::getSpanStart));
        return taps;
    }

    @Test
    @Config(qualifiers = "h4000dp") // every row of the chat stays laid out
    public void markersRenderInTheUserBubbleAndOpenTheirPreviews() throws Exception {
        startWith();
        sendFiles("", serve("cat.png", "image/png", png(Color.GREEN)), serve(unique + "clip.mp4", "video/mp4", mp4()));
        TextView media = lastUserBubble();
        long until = System.currentTimeMillis() + 5_000;
        // The loop stops as soon as both image spans are present, or after five seconds, after
        // which the assertion below reports the shortfall.
        while (images(media) < 2 && System.currentTimeMillis() < until) {
            // the video's frame is read in the background; a rebind (as a scroll does) shows it
            a.getChatAdapter$app_release().notifyItemChanged(lastUserPos());
            idle(100);
            Thread.sleep(50);
            media = lastUserBubble();
        }
        Spanned text = (Spanned) media.getText();
        assertEquals("the image and the video's first frame", 2, text.getSpans(0, text.length(), BubbleImageSpan.class).length);
        ClickableSpan[] taps = taps(media);
        assertEquals(2, taps.length);
        taps[0].onClick(media);
        assertTrue(latestDialogTexts().contains("cat.png"));
        taps[1].onClick(media);
        assertTrue(latestDialogTexts().contains(unique + "clip.mp4"));

        // The four bytes include zeros, so data.bin is not readable text and its preview later
        // shows the read-failure message.
        sendFiles("", serve("report.pdf", "application/pdf", pdf("Page one")), serve("data.bin", "application/octet-stream", new byte[]{0, 9, 0, 9}));
        TextView cards = lastUserBubble();
        taps = taps(cards);
        assertEquals("file cards for the PDF and the binary file", 2, taps.length);
        taps[0].onClick(cards);
        View viewer = null;
        ImageView page = null;
        until = System.currentTimeMillis() + 5_000;
        // Polls the latest dialog until it holds an ImageView with a BitmapDrawable, which is the
        // PDF page once drawn.
        while ((page = find(viewer = dialog(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)) == null
                && System.currentTimeMillis() < until) {
            idle(50);
            Thread.sleep(20);
        }
        assertNotNull("the PDF page is drawn: " + text(viewer), page);
        // A one-page PDF shows the page counter "1 / 1".
        assertTrue(text(viewer), text(viewer).contains("report.pdf") && text(viewer).contains("1 / 1"));
        Bitmap drawn = ((BitmapDrawable) page.getDrawable()).getBitmap();
        boolean ink = false;
        // Scans the top quarter of the page every second pixel in each direction for a red channel
        // below 128; white paper has red 255, so a hit means dark text was drawn.
        for (int x = 0; x < drawn.getWidth() && !ink; x += 2)
            for (int y = 0; y < drawn.getHeight() / 4 && !ink; y += 2) ink = Color.red(drawn.getPixel(x, y)) < 128;
        assertTrue("the page's text is drawn on white", ink);
        // The viewer is closed through its clickable close label, so the next dialog() call finds
        // the binary file's preview.
        exact(viewer, a.getString(R.string.mp_close), true).performClick();
        taps[1].onClick(cards);
        String fail = a.getString(R.string.preview_text_read_fail);
        until = System.currentTimeMillis() + 5_000;
        while (!text(dialog()).contains(fail) && System.currentTimeMillis() < until) {
            idle(50);
            Thread.sleep(20);
        }
        String t = latestDialogTexts();
        assertTrue(t, t.contains("data.bin") && t.contains(a.getString(R.string.preview_text_read_fail)));

        // an audio-only message is a play bar; a tap plays it and shows the pause state
        pick(fileEntry(), serve("voice.wav", "audio/wav", wav()));
        awaitChips(1);
        String key = key(a.getPendingAttachments().get(0));
        // The shadow player is given a 60_000 ms duration with no preparation delay for the stored
        // file's path, so it can play that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AttachmentStore.INSTANCE.fileOf(a, key).getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        send("");
        await(null);
        TextView audio = lastUserBubble();
        assertFalse(playing(audio));
        // The first click starts playback, the playing file name becomes the attachment key and
        // the icon turns to pause; the second click below pauses it again.
        audio.performClick();
        idle(10);
        assertEquals(key, a.getPlayingFileName$app_release());
        assertTrue(playing(audio));
        audio.performClick();
        idle(10);
        assertFalse(playing(audio));
    }

    /**
     * Reads the icon span's private playing flag by reflection.
     */
    private static boolean playing(TextView t) throws Exception {
        Spanned s = (Spanned) t.getText();
        PlayPauseIconSpan icon = s.getSpans(0, s.length(), PlayPauseIconSpan.class)[0];
        Field f = PlayPauseIconSpan.class.getDeclaredField("playing");
        f.setAccessible(true);
        return f.getBoolean(icon);
    }

    @Test
    @Config(qualifiers = "h4000dp")
    public void videoOnlyMessagesPlayInlineUpToTheLimitThenShowThumbnails() throws Exception {
        startWith();
        int max = ExoGate.INSTANCE.getINLINE_MAX();
        // The loop runs max + 1 times, one video per message; with a limit of 3, for example, four
        // messages are sent.
        for (int i = 0; i <= max; i++) sendFiles("", serve(unique + "clip" + i + ".mp4", "video/mp4", mp4()));
        idle(500);
        // Exactly max PlayerViews exist, so the extra message gets no inline player.
        assertEquals(max, AppHarness.count(a.getChatRec(), PlayerView.class));
        assertTrue(UiExoKt.getSBubblePlayers().size() <= max);
        TextView fallback = bubbleWith(BubbleImageSpan.class);
        assertNotNull("the video past the limit shows its thumbnail", fallback);
        // The message past the limit is the one with index max, and its bubble carries the video
        // marker with that file name.
        assertTrue(fallback.getText().toString().contains("[视频:" + unique + "clip" + max + ".mp4]"));
    }
}

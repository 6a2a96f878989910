package io.github.dalvatro.nyral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileLibraryTest extends MediaHarness {

    /**
     * A depth-first search that checks a TextView's own spans before descending into children. It
     * returns the first AttLinkSpan found, or null when the tree has none.
     */
    private static AttLinkSpan attLink(View v) {
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned s = (Spanned) ((TextView) v).getText();
            AttLinkSpan[] spans = s.getSpans(0, s.length(), AttLinkSpan.class);
            if (spans.length > 0) return spans[0];
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AttLinkSpan s = attLink(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void attLinkInAReplyOpensTheArtifactViewerWithItsBottomBar() throws Exception {
        startWith();
        String key = ArtifactStore.INSTANCE.saveBytes(a, "周报.md", "# 周报\n\n- 附件功能完成\n".getBytes(StandardCharsets.UTF_8), 1 << 20);
        send("请看 [产物:周报.md](att://" + key + ")");
        await(null);
        AttLinkSpan link = attLink(a.getChatRec());
        assertNotNull("the reply quotes the link: " + screen(), link);
        // Robolectric records the started intent instead of launching the activity, so the viewer
        // is built from that intent.
        link.onClick(a.getChatRec());
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ArtifactViewerActivity.class.getName(), started.getComponent().getClassName());
        ArtifactViewerActivity viewer = Robolectric.buildActivity(ArtifactViewerActivity.class, started).setup().get();
        idle(300);
        String s = text(root(viewer));
        assertTrue(s, s.contains("附件功能完成"));
        assertTrue(s, s.contains(viewer.getString(R.string.av_save)) && s.contains(viewer.getString(R.string.av_share)));
        tap(viewer.getWindow().getDecorView(), viewer.getString(R.string.av_copy));
        ClipboardManager cm = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the markdown source, heading marker included, on the clipboard.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("# 周报"));
    }

    @Test
    public void libraryListsTabsAndViewsExportsAndDeletesFiles() throws Exception {
        startWith();
        // Registers MediaRows under the "media" authority, so exported bytes can be read back
        // through MediaRows.exported.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        // Bytes that are not an image, audio or video, so this file should land in the 其他 tab.
        byte[] bin = {0, 1, 0, 2, 0, 3};
        pick(fileEntry(), serve("cat.png", "image/png", png(Color.BLUE)), serve("voice.wav", "audio/wav", wav()),
                serve("clip.mp4", "video/mp4", mp4()), serve("data.bin", "application/octet-stream", bin));
        awaitChips(4);
        send("存起来");
        await(null);

        MainUiDrawerKt.openDrawer(a);
        idle(500);
        tap(a.getWindow().getDecorView(), a.getString(R.string.settings_title));
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.settings_files));
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        String s = text(root(files));
        // Four files with one each of image, video, audio and other give 4 under 全部 and 1 under
        // each type tab.
        assertTrue(s, s.contains("全部 4") && s.contains("图片 1") && s.contains("视频 1") && s.contains("音频 1") && s.contains("其他 1"));

        View root = files.getWindow().getDecorView();
        tap(root, "其他 1");
        assertTrue(text(root(files)).contains("data.bin"));
        tap(root, files.getString(R.string.files_view));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Cleared, so the loop below waits for the export toast and not an older one.
        ShadowToast.reset();
        tap(root, files.getString(R.string.files_export));
        // Polls for up to 10 s, idling the UI and sleeping between checks, because the toast may
        // come later than the tap.
        long until = System.currentTimeMillis() + 10_000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < until) {
            idle(50);
            Thread.sleep(20);
        }
        assertEquals(files.getString(R.string.files_exported, "/storage/emulated/0/Download/Nyral/data.bin"), ShadowToast.getTextOfLatestToast());
        // The exported copy must match the original bytes exactly.
        assertArrayEquals(bin, MediaRows.exported("data.bin"));
        tap(root, files.getString(R.string.files_delete));
        tapExact(dialog(), files.getString(R.string.files_delete_confirm));
        // The single delete takes the total from 4 to 3.
        assertTrue(text(root(files)), text(root(files)).contains("全部 3"));

        tap(root, "全部");
        // In batch mode the three remaining files are selected, and the delete button's label
        // carries the count, 3.
        tap(root, files.getString(R.string.files_batch_delete));
        tap(root, "cat.png");
        tap(root, "voice.wav");
        tap(root, "clip.mp4");
        tap(root, files.getString(R.string.files_delete_selected, 3));
        tapExact(dialog(), files.getString(R.string.files_delete_confirm));
        assertEquals(files.getString(R.string.files_deleted_n, 3), ShadowToast.getTextOfLatestToast());
        // Once every file is gone, the list shows its empty text.
        assertTrue(text(root(files)).contains(files.getString(R.string.files_empty)));
    }
}

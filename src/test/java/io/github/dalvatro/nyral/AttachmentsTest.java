/*
 * Covers how picked attachments are routed by kind and by what the model can take. Files come from
 * the camera, album and file entries through the harness, show as chips, and are then sent. The
 * checks look at each pending attachment's stored flag and inline bytes, at the user text of the
 * request, and at the message shown in the chat. The last test covers the rejections: an empty
 * file, a non-text file kept for attach_read, and the cap on the number of chips.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends MediaHarness {

    @Test
    public void cameraAlbumAndFilePicksRouteByKindAndModelCapability() throws Exception {
        // The model here sees images and hears audio but has no video capability, which decides
        // the stored and inline split checked below.
        startWith("image", "audio");
        // MediaStore takes no row here, so the capture goes to the app's own FileProvider
        Robolectric.setupContentProvider(Served.class, "media");
        // A camera feature, one camera and the CAMERA permission are all set up, so the camera
        // entry launches a capture.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((CameraManager) a.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult cam = launch(a.getAttachCameraEntry());
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture is written to a URI of the app's FileProvider; the test writes a JPEG there
        // and returns RESULT_OK with no data, since the image is at that URI.
        assertEquals("io.github.dalvatro.nyral.files", out.getAuthority());
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) {
            o.write(jpeg());
        }
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        awaitChips(1);
        // Two album picks are added to the camera photo, so three chips are expected.
        pick(a.getAttachAlbumEntry(), serve("cat.png", "image/png", png(Color.RED)), serve("clip.mp4", "video/mp4", mp4()));
        awaitChips(3);
        pick(fileEntry(), serve("voice.wav", "audio/wav", wav()));
        awaitChips(4);

        List<LocalEngine.Attachment> p = a.getPendingAttachments();
        assertEquals(4, p.size());
        assertEquals("image/jpeg", p.get(0).getMime());
        // Images go inline: the attachment is not stored and its base64 is not empty.
        assertFalse("the model sees images: sent inline", p.get(0).getStored() || p.get(0).getBase64().isEmpty());
        assertFalse(p.get(1).getStored());
        assertTrue("no video capability: stored, bytes not sent", p.get(2).getStored() && p.get(2).getBase64().isEmpty());
        assertEquals("audio/wav", p.get(3).getMime());
        assertFalse("the model hears: sent inline", p.get(3).getStored());
        // Every pending attachment has a file in AttachmentStore, including those also sent
        // inline.
        for (LocalEngine.Attachment x : p) assertNotNull(x.getName(), AttachmentStore.INSTANCE.fileOf(a, x.getName()));

        send("看看这些");
        await(null);
        String req = lastUserText();
        // Splitting on the marker gives one more part than there are markers, so the two images,
        // the camera JPEG and cat.png, give 3 - 1 = 2.
        assertEquals(req, 2, req.split("<image_url>").length - 1);
        assertTrue(req, req.contains("<input_audio>"));
        assertTrue(req, req.contains("[视频附件 clip.mp4 | video/mp4"));
        // The chip row is empty once the message is sent.
        assertEquals(0, a.getAttachPreviewRow$app_release().getChildCount());
        assertTrue(a.getMessages$app_release().get(0).getContent().startsWith("[图片](att://"));

        // a PDF for a model that sees: its page goes as an image, then the pointer with the page count
        pick(fileEntry(), serve("report.pdf", "application/pdf", pdf("Quarterly revenue")));
        awaitChips(1);
        p = a.getPendingAttachments();
        // For a model that sees, the PDF's page arrives first as an image/jpeg attachment and the
        // PDF itself comes last.
        assertEquals("image/jpeg", p.get(0).getMime());
        assertEquals("application/pdf", p.get(p.size() - 1).getMime());
        send("这份呢");
        await(null);
        req = lastUserText();
        // Only the page image is sent, and the text carries the PDF's page count.
        assertEquals(req, 1, req.split("<image_url>").length - 1);
        assertTrue(req, req.contains("共 1 页"));
    }

    @Test
    public void documentTextArchiveListingAndPdfHintReachTheRequest() throws Exception {
        startWith();
        // The zip holds two entries and the 7z holds one; both the paths and the contents must
        // reach the request.
        pick(fileEntry(),
                serve("notes.txt", "text/plain", "会议纪要：下周三发布新版本。".getBytes("UTF-8")),
                serve("bundle.zip", "application/zip", zip("docs/readme.txt", "zip 里的说明文字", "src/main.kt", "fun main() {}")),
                serve("pack.7z", "application/x-7z-compressed", sevenZ("inner/plan.md", "七z 里的计划")),
                serve("report.pdf", "application/pdf", pdf("Quarterly revenue")));
        awaitChips(4);
        send("总结一下");
        await(null);
        String req = lastUserText();
        assertTrue(req, req.contains("会议纪要：下周三发布新版本。"));
        assertTrue(req, req.contains("docs/readme.txt") && req.contains("zip 里的说明文字"));
        assertTrue(req, req.contains("inner/plan.md") && req.contains("七z 里的计划"));
        // Without image capability, the request hints at a pdf_page call for the PDF instead of
        // sending its page.
        assertTrue(req, req.contains("pdf_page(name=\"att://"));
        String shown = a.getMessages$app_release().get(0).getContent();
        // The shown message carries only the file marker; the file's text goes to the model alone.
        assertTrue(shown, shown.startsWith("[文件:notes.txt]") && !shown.contains("会议纪要"));
    }

    @Test
    public void emptyFileUnsupportedFileAndTheChipCapGiveTheirMessages() throws Exception {
        startWith();
        pick(fileEntry(), serve("empty.txt", "text/plain", new byte[0]));
        // A zero-byte file is refused with a toast and adds no chip.
        awaitToast(a.getString(R.string.toast_att_empty, "empty.txt"));
        assertEquals(0, a.getAttachPreviewRow$app_release().getChildCount());

        // Bytes with zeros and 0xFF are not readable text, yet the file is still accepted as a
        // stored attachment.
        pick(fileEntry(), serve("data.bin", "application/octet-stream", new byte[]{0, 1, 2, 0, (byte) 0xFF, 0, 7}));
        awaitChips(1);
        assertTrue("not text: kept in the library for attach_read", a.getPendingAttachments().get(0).getStored());

        Uri[] ten = new Uri[10];
        for (int i = 0; i < ten.length; i++) ten[i] = serve("n" + i + ".txt", "text/plain", ("第" + i + "条").getBytes("UTF-8"));
        pick(fileEntry(), ten);
        // The binary file is already pending, so the total is capped at nine across both picks:
        // only eight of the ten text files are added, and the toast reports the cap of 9.
        awaitToast(a.getString(R.string.toast_att_max_trim, 9));
        awaitChips(9);
        assertEquals(9, a.getAttachPreviewRow$app_release().getChildCount());

        // the chip's × takes its attachment out again
        android.view.ViewGroup chip = (android.view.ViewGroup) a.getAttachPreviewRow$app_release().getChildAt(0);
        // The last child of a chip is its remove button; a tap drops both the chip and the pending
        // attachment, from 9 to 8.
        chip.getChildAt(chip.getChildCount() - 1).performClick();
        assertEquals(8, a.getAttachPreviewRow$app_release().getChildCount());
        assertEquals(8, a.getPendingAttachments().size());
    }
}

package io.github.dalvatro.nyral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentToolsTest extends MediaHarness {

    /** A new chat whose one message makes the stand-in call `tool`; gives the stored tool rows. */
    private String runTool(String tool, String key, String more) throws Exception {
        MainUiDrawerKt.openDrawer(a);
        idle(500);
        tap(a.getWindow().getDecorView(), a.getString(R.string.mui_new_chat));
        send("#tool:" + tool + " {\"name\":\"att://" + key + "\"" + more + "}");
        await(null);
        List<MemoryDb.SessionMsg> m = a.getMessages$app_release();
        return m.get(m.size() - 1).getTools().replace("\\/", "/");
    }

    private String lastRequest() {
        return stub.requests.get(stub.requests.size() - 1).toString().replace("\\/", "/");
    }

    @Test
    public void attachmentToolsReadStoredFilesDuringAChatTurn() throws Exception {
        startWith();
        Robolectric.setupContentProvider(MediaRows.class, "media");
        byte[] pdf = pdf("Quarterly revenue grew");
        pick(fileEntry(), serve("photo.jpg", "image/jpeg", jpeg()), serve("voice.wav", "audio/wav", wav()),
                serve("report.pdf", "application/pdf", pdf), serve("data.bin", "application/octet-stream", new byte[]{0, 5, 0, 6}));
        awaitChips(4);
        List<LocalEngine.Attachment> p = a.getPendingAttachments();
        // The pending list follows pick order, so the keys map to photo, voice, report and bin in
        // that order.
        String photo = key(p.get(0)), voice = key(p.get(1)), report = key(p.get(2)), bin = key(p.get(3));
        send("先存着");
        await(null);
        // Image and audio capability are given only after the files were sent, so the reads below
        // run against the files already kept.
        caps("image", "audio"); // a model that sees and hears reads them back

        String out = runTool("image_view", photo, "");
        assertTrue(out, out.contains("[画面 photo.jpg 80x60]"));
        // The tool result says the image was viewed; the next request must also carry the JPEG as
        // a data URL.
        assertTrue("the frame goes to the model", lastRequest().contains("data:image/jpeg;base64,"));

        out = runTool("audio_read", voice, "");
        assertTrue(out, out.contains("[音频 voice.wav | audio/wav"));
        assertTrue(lastRequest().contains("\"input_audio\""));

        out = runTool("pdf_page", report, ",\"page\":1,\"mode\":\"text\"");
        assertTrue(out, out.contains("Quarterly revenue grew"));

        // Without a mode, the page is drawn and sent as an image instead of being given as text.
        out = runTool("pdf_page", report, ",\"page\":1");
        assertTrue(out, out.contains("[PDF report.pdf 第 1/1 页] 已注入"));
        assertTrue("the drawn page goes to the model", lastRequest().contains("data:image/jpeg;base64,"));
        out = runTool("pdf_page", report, ",\"page\":2");
        // The PDF has a single page, so page 2 is out of range.
        assertTrue(out, out.contains("错误: 页码 2 超出范围(共 1 页)"));

        out = runTool("attach_read", report, "");
        assertTrue(out, out.contains("Quarterly revenue grew"));

        out = runTool("attach_read", bin, "");
        assertTrue(out, out.contains("data.bin(application/octet-stream) 不是可读文本"));

        out = runTool("file_export", report, "");
        assertTrue(out, out.contains("已导出 att://" + report));
        // The exported bytes must equal the original PDF byte for byte.
        assertArrayEquals(pdf, MediaRows.exported("report.pdf"));
    }
}

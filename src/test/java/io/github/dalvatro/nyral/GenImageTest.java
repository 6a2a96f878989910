/*
 * Tests the gen_image tool against a local ImageGenStub. Each test adds a vendor through
 * GenConfigActivity and its edit screen, runs a chat turn that calls the tool, and reads back the
 * image artifact the reply links to. The tests cover a sync endpoint, an async endpoint that is
 * submitted and then polled, and a monthly quota that refuses the second image without a call to
 * the vendor.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenImageTest extends ToolTurns {
    private static final Pattern LINK = Pattern.compile("\\[产物:[^\\]]+\\]\\(att://([^)]+)\\)");
    private stubs.ImageGenStub gen;
    private GenConfigActivity screen;

    @Before
    public void open() throws Exception {
        stub = Start.useStub();
        // A new stub per test, closed in closeGen.
        gen = new stubs.ImageGenStub(0);
        start();
        // The settings entry opens the generation config screen that the vendor tests add to.
        screen = openSettings(a.getString(R.string.settings_gen_config), GenConfigActivity.class);
    }

    @After
    public void closeGen() {
        gen.close();
    }

    /** 添加生图厂商 → the edit screen, filled, tested when async, and saved. */
    private void addVendor(String name, String endpoint, String submit, String poll) throws Exception {
        tap(screen.getWindow().getDecorView(), a.getString(R.string.gen_add_vendor));
        GenConfigEditActivity edit = Robolectric.buildActivity(GenConfigEditActivity.class, next(screen)).setup().get();
        View form = edit.getWindow().getDecorView();
        fill(form, a.getString(R.string.gen_f_display), name);
        fill(form, a.getString(R.string.gen_f_endpoint), endpoint);
        fill(form, a.getString(R.string.gen_async_endpoint), submit);
        fill(form, a.getString(R.string.gen_f_poll), poll);
        fill(form, "API Key", "sk-img");
        // An empty submit endpoint marks a sync vendor, which gets no image path and no connection
        // test before saving.
        if (!submit.isEmpty()) {
            fill(form, a.getString(R.string.gen_f_image_path), "output.results[0].url");
            tap(form, a.getString(R.string.gen_test_conn));
            // Waits up to 15 s for a 成功 text, then requires the full message saying the connection
            // worked and an image address was fetched.
            long until = System.currentTimeMillis() + 15_000;
            while (find(form, "成功") == null && System.currentTimeMillis() < until) {
                idle(100);
                Thread.sleep(20);
            }
            assertTrue(find(form, "成功: 已连通并取到图片地址") != null);
        }
        tap(form, a.getString(R.string.kb_save));
        // A successful save finishes the edit screen.
        assertTrue(edit.isFinishing());
    }

    /** The artifact file that the reply's [产物:…](att://…) link names. */
    private File artifactOf(String reply) {
        Matcher m = LINK.matcher(reply);
        assertTrue(reply, m.find());
        File f = AttachmentStore.INSTANCE.fileOf(a, m.group(1));
        // The key must resolve to a file that actually exists.
        assertTrue(m.group(1), f != null && f.isFile());
        return f;
    }

    @Test
    public void syncVendorAddedOnScreenDrawsPromptIntoArtifact() throws Exception {
        addVendor("Stub 生图", gen.base() + "/v1/images/generations", "", "");
        // The size "64*48" must give an image 64 pixels wide and 48 high.
        String reply = turn("#tool:gen_image {\"prompt\":\"red fox at dawn\",\"size\":\"64*48\"}");
        BufferedImage img = ImageIO.read(artifactOf(reply));
        assertEquals(64, img.getWidth());
        assertEquals(48, img.getHeight());
        // The stub's colour depends on the prompt, so the corner pixel shows which prompt reached
        // the vendor.
        assertEquals(stubs.ImageGenStub.colorOf("red fox at dawn").getRGB(), img.getRGB(0, 0));
        assertEquals(1, GenConfig.INSTANCE.monthUsed(a));
    }

    @Test
    public void asyncVendorSubmitsPollsAndStores() throws Exception {
        addVendor("Stub 异步", gen.base() + "/api/v1", gen.base() + "/api/v1/services/aigc/text2image/image-synthesis",
                gen.base() + "/api/v1/tasks/{task_id}");
        // Only requests made after this point, during the turn, are counted.
        int before = gen.requests.size();
        String reply = turn("#tool:gen_image {\"prompt\":\"blue whale\",\"size\":\"32*32\"}");
        assertEquals(stubs.ImageGenStub.colorOf("blue whale").getRGB(), ImageIO.read(artifactOf(reply)).getRGB(0, 0));
        // Exactly two polls of the task URL are expected.
        assertEquals(2, gen.requests.subList(before, gen.requests.size()).stream().filter(r -> r.startsWith("GET /api/v1/tasks/")).count());
    }

    @Test
    public void monthlyQuotaSetOnScreenStopsTheNextImage() throws Exception {
        addVendor("Stub 生图", gen.base() + "/v1/images/generations", "", "");
        View root = screen.getWindow().getDecorView();
        // The usage row shows 0 used of a quota of 100, and tapping it opens a dialog where the
        // quota is set to 1.
        tap(root, a.getString(R.string.gen_used_title, 0, 100));
        android.widget.EditText input = (android.widget.EditText) find(dialog(), "100");
        input.setText("1");
        tap(dialog(), a.getString(R.string.dialog_ok));
        // The first image fits the quota and is reported as 1 of 1.
        assertTrue(turn("#tool:gen_image {\"prompt\":\"first\",\"size\":\"16*16\"}").contains("本月第 1/1 张"));
        int calls = gen.requests.size();
        String refused = turn("#tool:gen_image {\"prompt\":\"second\",\"size\":\"16*16\"}");
        assertTrue(refused, refused.contains("额度已用尽(1/1"));
        // The refused turn sent nothing to the vendor.
        assertEquals(calls, gen.requests.size());
    }
}

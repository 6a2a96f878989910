/*
 * Tests the resumable model download on its own, without any screen. A 300000-byte file is served
 * by a FilesStub, and a 100000-byte prefix is already in place as a ".part" file. Downloading must
 * send a Range request from that offset, rebuild the whole file and pass the MD5 check. A wrong
 * checksum must return false, set the error text and leave no target file.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTest extends SettingsHarness {

    @Test
    public void modelFileResumesFromItsPartAndIsCheckedByMd5() throws Exception {
        startDone();
        // startDone must have given ModelUpdater the running application.
        assertSame(RuntimeEnvironment.getApplication(), ModelUpdater.INSTANCE.getApp());
        File dir = Files.createTempDirectory("models").toFile();
        byte[] data = new byte[300_000];
        // A fixed, non-repeating byte pattern, so a wrongly joined prefix and tail would not
        // match.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 7);
        Files.write(new File(dir, "embed.bin").toPath(), data);
        StringBuilder md5 = new StringBuilder();
        // Lowercase hex digest, 32 characters, in the same form as the wrong checksum below.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) md5.append(String.format("%02x", b));
        try (stubs.FilesStub files = new stubs.FilesStub(dir, 0, null)) {
            File target = new File(a.getFilesDir(), "embed.bin");
            Files.write(new File(a.getFilesDir(), "embed.bin.part").toPath(), Arrays.copyOf(data, 100_000));
            List<String> urls = List.of(files.url("embed.bin"));
            assertTrue(ModelDownloadKt.downloadFileWithResume(target, urls, md5.toString(), data.length, p -> kotlin.Unit.INSTANCE));
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
            // The first GET resumes at byte 100000, the length of the .part file.
            assertEquals("bytes=100000-", files.gets.get(0).header("Range"));

            File other = new File(a.getFilesDir(), "other.bin");
            // Thirty-two zeros cannot match, so the call returns false.
            assertFalse(ModelDownloadKt.downloadFileWithResume(other, urls, "0".repeat(32), data.length, p -> kotlin.Unit.INSTANCE));
            assertEquals("MD5 校验失败", ModelUpdater.INSTANCE.getLastError());
            assertFalse(other.exists());
        }
    }
}

/*
 * Exercises the SSH tools against local stubs.SshServerStub servers on free ports, both through
 * chat turns, where turn is given a #tool: line, and through direct SshTools calls. Before each
 * test a password server, box, is started with its files in a temporary folder; closeServers shuts
 * it down afterwards, along with the jump server if one was made. A connection is refused with a
 * security warning until its host key is trusted; trustAll and security_set ssh_trust add that
 * trust one key per round, so a connection through a jump host needs two rounds. The tests cover
 * commands, wrong passwords, jump hosts, SFTP transfers and the SSH config screen.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SshToolsTest extends ToolTurns {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private stubs.SshServerStub box;
    private stubs.SshServerStub jump;

    @Before
    public void open() throws Exception {
        stub = Start.useStub();
        // Port 0 lets the stub bind a free port, which is read back through box.port().
        box = new stubs.SshServerStub(0, "dev", "pw", tmp.newFolder("box").toPath(), false);
        start();
    }

    @After
    public void closeServers() throws Exception {
        box.close();
        if (jump != null) jump.close();
    }

    private void addConfig(String json) {
        // addConfig's reply starts with 已新增 when the connection is added, and any other reply
        // fails the test at once.
        assertTrue(SshTools.INSTANCE.addConfig(a, json).startsWith("已新增"));
    }

    /** Trusts each host key that a connection of `conn` meets (the jump host's, then the target's). */
    private void trustAll(String conn) {
        // This makes up to three rounds: running the command true on the connection shows a
        // warning while a key is still unknown, and each trustHost call trusts the key that was
        // met; a direct host needs one round and a jump-host connection two.
        for (int i = 0; i < 3 && SshTools.INSTANCE.run(a, conn + ": true").contains("SSH 安全告警"); i++) {
            assertTrue(SshTools.INSTANCE.trustHost(a, conn).startsWith("已信任主机"));
        }
    }

    @Test
    public void addedConnectionRunsAfterTrustingItsHostKey() throws Exception {
        assertTrue(turn("#tool:ssh_add {\"name\":\"box\",\"host\":\"127.0.0.1\",\"port\":" + box.port()
                + ",\"user\":\"dev\",\"password\":\"pw\"}").contains("已新增 SSH 连接 [box]"));
        String refused = turn("#tool:ssh_run {\"command\":\"box: echo hello-$((6*7))\"}");
        // Before its key is trusted, the command must not run: the warning is present and the
        // expanded output hello-42 is absent.
        assertTrue(refused, refused.contains("SSH 安全告警") && !refused.contains("hello-42"));
        assertTrue(turn("#tool:security_set {\"ssh_trust\":\"box\"}").contains("已信任主机"));
        String ran = turn("#tool:ssh_run {\"command\":\"box: echo hello-$((6*7))\"}");
        assertTrue(ran, ran.contains("hello-42"));
    }

    @Test
    public void wrongPasswordIsReportedAsAuthFailure() throws Exception {
        addConfig("{\"name\":\"box\",\"host\":\"127.0.0.1\",\"port\":" + box.port() + ",\"user\":\"dev\",\"password\":\"pw\"}");
        trustAll("box");
        addConfig("{\"name\":\"bad\",\"host\":\"127.0.0.1\",\"port\":" + box.port() + ",\"user\":\"dev\",\"password\":\"nope\"}");
        String r = turn("#tool:ssh_run {\"command\":\"bad: echo never\"}");
        // The reply must report 认证失败 (auth failure), and "never" followed by a newline, as output
        // of the echo would appear, must not be in it.
        assertTrue(r, r.contains("认证失败") && !r.contains("never\n"));
    }

    @Test
    public void jumpHostKeyIsTrustedThroughTheConnectionAndRuns() throws Exception {
        jump = new stubs.SshServerStub(0, "hop", "hop-pw", tmp.newFolder("jump").toPath(), true);
        addConfig("{\"name\":\"inner\",\"host\":\"127.0.0.1\",\"port\":" + box.port() + ",\"user\":\"dev\",\"password\":\"pw\","
                + "\"proxyHost\":\"127.0.0.1\",\"proxyPort\":" + jump.port() + ",\"proxyUser\":\"hop\",\"proxyPassword\":\"hop-pw\"}");
        String first = turn("#tool:ssh_run {\"command\":\"inner: echo via-jump\"}");
        // The first warning is for the jump host's key and the second for the target's key; the
        // command runs only after both are trusted.
        assertTrue(first, first.contains("SSH 安全告警"));
        assertTrue(turn("#tool:security_set {\"ssh_trust\":\"inner\"}").contains("已信任主机"));
        String second = turn("#tool:ssh_run {\"command\":\"inner: echo via-jump\"}");
        assertTrue(second, second.contains("SSH 安全告警"));
        assertTrue(turn("#tool:security_set {\"ssh_trust\":\"inner\"}").contains("已信任主机"));
        String ran = turn("#tool:ssh_run {\"command\":\"inner: echo via-jump\"}");
        assertTrue(ran, ran.contains("via-jump") && !ran.contains("安全告警"));
    }

    @Test
    public void sftpListsUploadsAndDownloads() throws Exception {
        addConfig("{\"name\":\"box\",\"host\":\"127.0.0.1\",\"port\":" + box.port() + ",\"user\":\"dev\",\"password\":\"pw\"}");
        trustAll("box");
        Files.writeString(box.root.resolve("notes.txt"), "remote notes\n");
        Files.createDirectory(box.root.resolve("up"));
        String ls = turn("#tool:ssh_ls {\"conn\":\"box\",\"path\":\"/\"}");
        // The listing marks the directory with a leading "d ".
        assertTrue(ls, ls.contains("notes.txt") && ls.contains("d up"));
        String key = AttachmentStore.INSTANCE.save(a, "hello.txt", "text/plain", "from the app".getBytes(StandardCharsets.UTF_8), "{}");
        String up = turn("#tool:ssh_upload {\"conn\":\"box\",\"local\":\"att://" + key + "\",\"remote\":\"/up/\"}");
        assertTrue(up, up.contains("已上传"));
        assertEquals("from the app", Files.readString(box.root.resolve("up").resolve(key)));
        String down = turn("#tool:ssh_download {\"conn\":\"box\",\"remote\":\"/notes.txt\"}");
        // "remote notes\n" is 12 characters plus a newline, so 13 bytes.
        assertTrue(down, down.contains("已下载") && down.contains("13 字节"));
        // The saved path is cut out of the reply, from just after "Nyral_work/" (11 characters) up
        // to the " (" that follows the arrow.
        String saved = down.substring(down.indexOf("Nyral_work/") + 11, down.indexOf(" (", down.indexOf("→ ")));
        turn("#tool:file_read {\"path\":\"" + saved + "\"}");
        String back = a.getMessages$app_release().get(a.getMessages$app_release().size() - 1).getTools();
        assertTrue(back, back.contains("1: remote notes"));
        // A missing remote file is reported as an SFTP failure.
        assertTrue(turn("#tool:ssh_download {\"conn\":\"box\",\"remote\":\"/missing.txt\"}").contains("SFTP 失败"));
    }

    @Test
    public void sshScreenAddsEditsAndDeletesConnections() throws Exception {
        SshConfigActivity s = openSettings(a.getString(R.string.settings_ssh_config), SshConfigActivity.class);
        View root = s.getWindow().getDecorView();
        tap(root, a.getString(R.string.ssh_add));
        fill(dialog(), a.getString(R.string.ssh_label_name), "web");
        fill(dialog(), a.getString(R.string.ssh_label_host), "127.0.0.1");
        fill(dialog(), a.getString(R.string.ssh_label_port), String.valueOf(box.port()));
        fill(dialog(), a.getString(R.string.ssh_label_user), "dev");
        fill(dialog(), a.getString(R.string.ssh_label_pwd), "pw");
        tap(dialog(), a.getString(R.string.kb_save));
        assertTrue(text(root).contains("dev@127.0.0.1:" + box.port()));
        trustAll("web");
        assertTrue(turn("#tool:ssh_run {\"command\":\"web: echo from-screen\"}").contains("from-screen"));

        tap(root, "web");
        TextView pwd = find(dialog(), a.getString(R.string.ssh_label_pwd));
        // The input right after the password label in the same parent must hide its text with a
        // password transformation.
        View pwdInput = ((ViewGroup) pwd.getParent()).getChildAt(((ViewGroup) pwd.getParent()).indexOfChild(pwd) + 1);
        assertTrue(((EditText) pwdInput).getTransformationMethod() instanceof PasswordTransformationMethod);
        // Only the name field is changed, yet the store must still hold exactly one entry with the
        // old password.
        fill(dialog(), a.getString(R.string.ssh_label_name), "web2");
        tap(dialog(), a.getString(R.string.kb_save));
        List<SshConfigStore.SshConfig> saved = SshConfigStore.INSTANCE.load(a);
        assertEquals(1, saved.size());
        assertEquals("web2", saved.get(0).getName());
        assertEquals("pw", saved.get(0).getPassword());

        tap(root, "web2");
        // Deleting removes the entry from both the store and the screen.
        tap(dialog(), a.getString(R.string.ssh_delete));
        assertTrue(SshConfigStore.INSTANCE.load(a).isEmpty());
        assertFalse(text(root).contains("web2"));
    }
}

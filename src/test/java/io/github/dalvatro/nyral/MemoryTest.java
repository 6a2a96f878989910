/*
 * Robolectric tests that drive the chat screen against the stub from Start.useStub() and check
 * that sent messages become memories in MemoryDb, are recalled into later requests, can be
 * searched, edited and deleted, and that repeated tool runs leave a hint. Each test sends
 * messages, then polls the database through memory() until the stored text appears, because
 * storing happens outside the test's own calls. The stub's requests list is shared with the app,
 * and tests read it by index, counting from a size taken just before a send. The database handle
 * is opened after start() and closed after every test.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest extends AppHarness {
    /**
     * Built on the started activity and used only for reads through the MemoryDbMemKt helpers; a
     * fresh one per test.
     */
    private MemoryDb db;

    @Before
    public void open() throws Exception {
        // The stub is set up first and the database is built after start(), since MemoryDb is
        // constructed on the activity a.
        stub = Start.useStub();
        start();
        db = new MemoryDb(a);
    }

    @After
    public void closeDb() {
        db.close();
    }

    /** Waits until the memory keeper has stored a memory with this text. */
    private MemoryDb.Mem memory(String content) throws InterruptedException {
        // Polls because the memory is written later than the reply. The second lookup returns the
        // same row that ended the wait.
        waitFor(() -> find(content) != null, () -> "memory " + content);
        return find(content);
    }

    private MemoryDb.Mem find(String content) {
        // Linear scan for an exact content match; the first match wins, and null means not stored
        // yet.
        for (MemoryDb.Mem m : MemoryDbMemKt.all(db)) if (m.getContent().equals(content)) return m;
        return null;
    }

    private void waitFor(Supplier<Boolean> done, Supplier<String> what) throws InterruptedException {
        // The 15 second deadline throws an AssertionError. The what supplier is only evaluated at
        // timeout, so building its message costs nothing while polling.
        long until = System.currentTimeMillis() + 15_000;
        while (!done.get()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out waiting for " + what.get());
            // idle runs pending main-looper work, and the sleep gives other threads time before
            // the condition is checked again.
            idle(50);
            Thread.sleep(50);
        }
    }

    /** The request the app sent at index i: its system text and its last message. */
    private JSONObject request(int i) {
        // Reads under the list's own monitor so the read does not interleave with a request being
        // appended.
        synchronized (stub.requests) {
            return stub.requests.get(i);
        }
    }

    private static String system(JSONObject req) throws Exception {
        // Message 0 of the request is taken as the system text; a missing key throws a
        // JSONException.
        return req.getJSONArray("messages").getJSONObject(0).getString("content");
    }

    private static String lastMessage(JSONObject req) throws Exception {
        JSONArray m = req.getJSONArray("messages");
        // optString gives "" when the last message has no content string, so callers can still run
        // contains on it.
        return m.getJSONObject(m.length() - 1).optString("content");
    }

    /** Settings (from the drawer) → the row `title` → the screen it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T fromSettings(Class<T> cls, int title) {
        // Goes drawer, then Settings, then the row whose text is the title resource, and follows
        // each started Intent by hand, because Robolectric does not launch the next activity on
        // its own.
        MainUiDrawerKt.openDrawer(a);
        idle(600);
        tap(a.getDrawerPanel(), a.getString(R.string.settings_title));
        Intent settings = shadowOf(a).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        tap(s.getWindow().getDecorView(), a.getString(title));
        Intent next = shadowOf(s).getNextStartedActivity();
        // Fails early if the row opened a different screen than cls.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, next).setup().get();
        idle(300);
        return screen;
    }

    @Test
    public void turnRecallsMemoryOfAnotherSessionIntoTheSystemMessageAndTheDotShowsHit() throws Exception {
        send("我的猫叫豆豆");
        await(null);
        memory("用户: 我的猫叫豆豆");
        MainActivitySessionKt.startNewSession(a);
        // Taken before the send, so request(first) is the first request of the new session's turn.
        int first = stub.requests.size();
        send("#stall 我的猫叫什么");
        await("收到你的消");
        // The memory dot must be visible, have no tag and be fully opaque, which the assertion
        // message calls holding still.
        View dot = a.getMemDot$app_release();
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertNull("holds still", dot.getTag());
        assertEquals(1f, dot.getAlpha(), 0f);
        String sys = system(request(first));
        assertTrue(sys, sys.contains("【记忆参考】") && sys.contains("用户: 我的猫叫豆豆"));
        // Stops the still-open turn, then waits, so the test ends with no pending reply.
        a.getStopBtn$app_release().performClick();
        await(null);
    }

    @Test
    public void answerGateChecksRelatedMemoryButNotTheQuestionItself() throws Exception {
        send("我的猫叫豆豆");
        await(null);
        memory("用户: 我的猫叫豆豆");
        MainActivitySessionKt.startNewSession(a);
        send("你好呀朋友们");
        await(null);
        memory("用户: 你好呀朋友们");
        // Two sessions hold memories before this point. The next question refers to the cat memory
        // but is not itself stored yet.
        int first = stub.requests.size();
        send("豆豆的猫砂盆");
        await(null);
        // Exactly one extra request follows the normal one, and its last message is the gate note
        // that carries the related memory.
        assertEquals(first + 2, stub.requests.size());
        String note = lastMessage(request(first + 1));
        assertTrue(note, note.startsWith("你刚才正要作答") && note.contains("用户: 我的猫叫豆豆"));

        // Once the question itself is stored, asking it again must not quote it back. The "] 用户:"
        // prefix is how a quoted memory appears, as seen in the search tool output.
        memory("用户: 豆豆的猫砂盆");
        int again = stub.requests.size();
        send("豆豆的猫砂盆");
        await(null);
        for (int i = again; i < stub.requests.size(); i++) {
            String sent = system(request(i)) + lastMessage(request(i));
            assertFalse("the question is not its own memory: " + sent, sent.contains("] 用户: 豆豆的猫砂盆"));
        }
    }

    @Test
    public void memorySearchToolFindsWhatAnotherSessionSaid() throws Exception {
        send("我的猫叫豆豆");
        await(null);
        memory("用户: 我的猫叫豆豆");
        MainActivitySessionKt.startNewSession(a);
        // The #tool: message runs memory_search with query 豆豆 in a fresh session. Its result lands
        // in the tools text of the last message and on screen.
        send("#tool:memory_search {\"query\":\"豆豆\"}");
        await(null);
        List<MemoryDb.SessionMsg> m = a.getMessages$app_release();
        String tools = m.get(m.size() - 1).getTools();
        assertTrue(tools, tools.contains("记忆中找到") && tools.contains("会话「我的猫叫豆豆」] 用户: 我的猫叫豆豆"));
        assertTrue(screen(), screen().contains("工具 memory_search 返回"));
    }

    @Test
    public void memoryModelAtTheStandInEmbedsAndRecallsBySimilarity() throws Exception {
        // Turns on the memory model "stub-embed", so stored memories carry a vector, 256 long
        // here.
        MemoryApiConfig.INSTANCE.save(true, "", "", "stub-embed");
        send("my kitten is named doudou");
        await(null);
        assertEquals(256, memory("用户: my kitten is named doudou").getVec().length);
        MainActivitySessionKt.startNewSession(a);
        int first = stub.requests.size();
        // The wording differs from the stored text, so the recall into 【记忆参考】 has to come from the
        // vectors, not an exact match.
        send("kittens named doudous");
        await(null);
        String sys = system(request(first));
        assertTrue(sys, sys.contains("【记忆参考】") && sys.contains("用户: my kitten is named doudou"));
    }

    @Test
    public void memoryListEditsAndDeletesAndDeletedMemoriesStayDeleted() throws Exception {
        send("我的猫叫豆豆");
        await(null);
        send("我的狗叫旺财");
        await(null);
        memory("用户: 我的狗叫旺财");
        MemoryListActivity list = fromSettings(MemoryListActivity.class, R.string.settings_memory);
        View page = list.getWindow().getDecorView();
        assertTrue(text(page).contains("用户: 我的猫叫豆豆"));

        View cat = find(page, "用户: 我的猫叫豆豆");
        // The title's grandparent is the whole row, and its edit button opens a dialog prefilled
        // with the old text.
        tap((View) cat.getParent().getParent(), a.getString(R.string.memory_edit));
        ((TextView) find(dialog(), "用户: 我的猫叫豆豆")).setText("用户: 我的猫叫咪咪");
        tap(dialog(), a.getString(R.string.settings_btn_save));
        waitFor(() -> text(page).contains("用户: 我的猫叫咪咪"), () -> text(page));

        ViewGroup dog = (ViewGroup) find(page, "用户: 我的狗叫旺财").getParent().getParent();
        // The row's last child is taken as its delete button. Delete asks first, so the dialog
        // must be confirmed.
        dog.getChildAt(dog.getChildCount() - 1).performClick();
        idle(200);
        tapExact(dialog(), a.getString(R.string.memory_btn_delete));
        assertFalse(text(page).contains("用户: 我的狗叫旺财"));

        // A new message makes the memory keeper write again, which proves the edit and the delete
        // were not undone by the next store.
        send("第三句话");
        await(null);
        memory("用户: 第三句话");
        assertNotNull(find("用户: 我的猫叫咪咪"));
        assertNull("edit stays", find("用户: 我的猫叫豆豆"));
        assertNull("delete stays", find("用户: 我的狗叫旺财"));

        // refresh reloads the list so the third message shows, then multi-select deletes only that
        // one row.
        list.refresh();
        list.getMoreBtn$app_release().performClick();
        tap(list.getPopup$app_release().getContentView(), a.getString(R.string.memory_multi));
        tap(page, "用户: 第三句话");
        tap(page, a.getString(R.string.memory_del_selected));
        tapExact(dialog(), a.getString(R.string.memory_btn_delete));
        assertNull(find("用户: 第三句话"));
        assertNotNull(find("用户: 我的猫叫咪咪"));

        list.getMoreBtn$app_release().performClick();
        tap(list.getPopup$app_release().getContentView(), a.getString(R.string.memory_delete_all));
        tapExact(dialog(), a.getString(R.string.memory_btn_delete));
        // Delete-all empties the table, and the page falls back to the memory_none text.
        assertEquals(0, MemoryDbMemKt.count(db));
        assertTrue(text(page).contains(a.getString(R.string.memory_none)));
    }

    @Test
    public void memoryIndexShowsTheStatusOfWhatTheUserSaid() throws Exception {
        send("我打算明天去体检");
        await(null);
        // Opens the index screen only after loadIndexPage(db, 30) holds a row with status 2, so
        // the screen has that row to show.
        waitFor(() -> MemoryDbMemKt.loadIndexPage(db, 30).stream().anyMatch(r -> r.getStatus() == 2), () -> "index row");
        MemorySummaryActivity page = fromSettings(MemorySummaryActivity.class, R.string.settings_memory_index);
        String s = text(page.getWindow().getDecorView());
        assertTrue(s, s.contains("待办") && s.contains("我打算明天去体检"));
    }

    @Test
    public void memoryModelScreenSavesAndChecksTheStandIn() throws Exception {
        MemModelConfigActivity page = fromSettings(MemModelConfigActivity.class, R.string.settings_mem_model);
        page.getModelEt$app_release().setText("stub-embed");
        tapExact(page.getWindow().getDecorView(), a.getString(R.string.settings_btn_save));
        // The expected status is resource mmcfg_13 filled with the model name and the vector
        // length 256.
        String ok = a.getString(R.string.mmcfg_13, "stub-embed", 256);
        waitFor(() -> page.getStatusTv$app_release().getText().toString().equals(ok), () -> page.getStatusTv$app_release().getText().toString());
        assertTrue(MemoryApiConfig.INSTANCE.configured());
    }

    @Test
    public void toolSequenceThatSucceededTwiceIsHintedTheThirdTime() throws Exception {
        int[] firsts = new int[3];
        // Three sessions each run get_time once. The hint must be absent on the second run and
        // appear in the system text on the third.
        for (int i = 0; i < 3; i++) {
            if (i > 0) MainActivitySessionKt.startNewSession(a);
            firsts[i] = stub.requests.size();
            send("#tool:get_time {} 报时");
            await(null);
        }
        assertFalse(system(request(firsts[1])).contains("历史同类任务经验"));
        String sys = system(request(firsts[2]));
        assertTrue(sys, sys.contains("历史同类任务经验") && sys.contains("get_time"));
    }
}

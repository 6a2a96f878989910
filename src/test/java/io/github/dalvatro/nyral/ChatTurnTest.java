/*
 * Runs whole chat turns against a stubbed provider that every test installs before the activity
 * starts. Each test sends a message, waits for the turn, and then checks the rendered screen, the
 * in-memory message list, the stored session or the requests the stub recorded. The tests use
 * messages starting with #think, #tool:, #stall, #error: and #drop to get a reasoning reply, a
 * tool call, a slow stream, a provider error and a cut stream, and they cover markdown rendering,
 * empty input, stop, retry, model choice and stream resume.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTurnTest extends AppHarness {

    @Before
    public void open() throws Exception {
        // The stub is set up before start(), so it is already in place when the activity comes up.
        stub = Start.useStub();
        start();
    }

    /**
     * The newest message in memory; with an empty list, get(-1) throws IndexOutOfBoundsException.
     */
    private MemoryDb.SessionMsg lastMsg() {
        List<MemoryDb.SessionMsg> m = a.getMessages$app_release();
        return m.get(m.size() - 1);
    }

    @Test
    public void sentMessageStreamsMarkdownReplyAndIsSaved() throws Exception {
        send("你好 表格");
        await(null);
        String s = screen();
        assertTrue(s, s.contains("你好 表格"));
        assertTrue(s, s.contains("收到你的消息"));
        // The screen shows a rendered table instead of the pipe markup, while the saved content
        // still holds the markdown source.
        assertFalse("table markup rendered, not shown raw", s.contains("|---|"));
        assertTrue(count(a.getChatRec(), android.widget.TableLayout.class) > 0);
        assertTrue(lastMsg().getContent().contains("| 字符数 |"));
        assertEquals("assistant", lastMsg().getRole());
        List<MemoryDb.SessionMsg> stored = MemoryDbSessionMsgsKt.loadSessionMessages(new MemoryDb(a), a.getCurrentSessionId$app_release());
        // Two stored rows: the user's message and the assistant's reply.
        assertEquals(2, stored.size());
        assertTrue(stored.get(1).getContent().contains("收到你的消息"));
        // a mid-line ``` that opens a streamed piece starts no code block: the stray tag after it is still dropped
        send("ab```x[/tool_call]y");
        await(null);
        assertFalse(lastMsg().getContent(), lastMsg().getContent().contains("[/tool_call]"));
    }

    @Test
    public void emptyInputIsNotSent() {
        int rows = a.getChatRows$app_release().size();
        send("   ");
        // Whitespace-only input adds no row, sends no request and records no message.
        assertEquals(rows, a.getChatRows$app_release().size());
        assertTrue(stub.requests.isEmpty());
        assertTrue(a.getMessages$app_release().isEmpty());
    }

    @Test
    public void reasoningShowsThinkingRowThatOpens() throws Exception {
        send("#think 为什么天是蓝的");
        await(null);
        assertTrue(lastMsg().getThinking().contains("先看清问题"));
        // The reasoning is kept on the message but hidden until the 思考 row is tapped.
        assertFalse(screen().contains("先看清问题"));
        tap(a.getWindow().getDecorView(), "思考");
        assertTrue(screen(), screen().contains("先看清问题"));
    }

    @Test
    public void toolCallRunsAndFinalAnswerFollows() throws Exception {
        send("#tool:calc {\"expr\":\"6*7\"}");
        await(null);
        String tools = lastMsg().getTools();
        assertTrue(tools, tools.contains("calc") && tools.contains("42"));
        assertTrue(screen(), screen().contains("工具 calc 返回"));
        // At least two requests: the one that returned the tool call, and the one after the tool
        // result that produced the final answer.
        assertTrue(stub.requests.size() >= 2);
    }

    @Test
    public void stopEndsTurnAndKeepsPartialText() throws Exception {
        send("#stall 慢慢说");
        await("收到你的消");
        a.getStopBtn$app_release().performClick();
        idle(200);
        // If the turn is still busy 200 ms after the first stop, stop is pressed again before
        // waiting for the turn to end.
        if (a.getAiBusy$app_release()) a.getStopBtn$app_release().performClick();
        await(null);
        assertFalse(a.getAiBusy$app_release());
        // The text streamed before the stop stays on screen.
        assertTrue(screen(), screen().contains("收到你的消"));
    }

    @Test
    public void providerErrorShowsCardAndRetryRunsAgain() throws Exception {
        send("#error:500");
        await(null);
        assertTrue(a.getChatRows$app_release().stream().anyMatch(r -> r instanceof ChatRow.Error));
        int before = stub.requests.size();
        // The retry button is found by its resource text and must start a new request.
        tap(a.getWindow().getDecorView(), a.getString(R.string.ma_error_retry));
        await(null);
        assertTrue(stub.requests.size() > before);
    }

    @Test
    public void modelPopupChoosesModelAndEffortForNextTurn() throws Exception {
        // The provider is saved with two models, so the popup has stub-large to offer under the
        // Stub entry.
        ApiConfig.INSTANCE.saveProvider(new ApiConfig.Provider("stub", "Stub", "openai", "sk-test", stub.baseUrl(),
                List.of("stub-model", "stub-large"), java.util.Map.of(), java.util.Set.of(), false, "bearer", ""));
        String label = a.getModelBtn$app_release().getText().toString();
        a.getModelBtn$app_release().performClick();
        idle(300);
        PopupWindow p = a.getModelPopup$app_release();
        assertNotNull(p);
        // Tapping 高 in the popup sets the thinking effort that is later read back as "high".
        tap(p.getContentView(), "高");
        tap(a.getModelPopup$app_release().getContentView(), "Stub");
        tap(a.getModelPopup$app_release().getContentView(), "· stub-large");
        assertEquals("stub-large", ApiConfig.INSTANCE.model());
        assertEquals("high", ApiConfig.INSTANCE.thinkingEffortOf("stub"));
        assertFalse("the model button shows the new model", label.equals(a.getModelBtn$app_release().getText().toString()));
        send("问个问题");
        await(null);
        // The last request the stub received must name the model chosen in the popup.
        JSONObject req = stub.requests.get(stub.requests.size() - 1);
        assertEquals("stub-large", req.getString("model"));
        // A positive prompt count shows the turn's usage reached TokenStore.
        assertTrue(TokenStore.INSTANCE.stats(a).toString(), TokenStore.INSTANCE.lastPrompt(a) > 0);
    }

    @Test
    public void droppedStreamResumesFromTheBreak() throws Exception {
        send("#drop 说一段话");
        await(null);
        // Exactly two requests, the cut stream and its resume, with no error card in between.
        assertEquals(2, stub.requests.size());
        assertTrue(screen(), screen().contains("续跑"));
        assertFalse(a.getChatRows$app_release().stream().anyMatch(r -> r instanceof ChatRow.Error));
    }
}

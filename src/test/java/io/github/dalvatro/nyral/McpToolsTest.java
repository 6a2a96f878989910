package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class McpToolsTest extends ToolTurns {
    private stubs.McpStub mcp;

    @Before
    public void open() throws Exception {
        stub = Start.useStub();
        mcp = new stubs.McpStub(0);
        start();
    }

    @After
    public void closeMcp() {
        mcp.close();
    }

    @Test
    public void serverToolsAreOfferedToTheModelAndCalled() throws Exception {
        McpConfigStore.INSTANCE.save(a, List.of(new McpConfigStore.McpServer("demo", mcp.url(), null)));
        // Server tools are named with the server name as prefix, here `demo_add`; 2.5 + 39.5 gives
        // the 42 the reply must hold.
        String reply = turn("#tool:demo_add {\"a\":2.5,\"b\":39.5}");
        assertTrue(reply, reply.contains("42"));
        // messages[0] of the first request is the system prompt, which lists each tool as "- name:
        // description".
        String system = stub.requests.get(0).getJSONArray("messages").getJSONObject(0).getString("content");
        assertTrue(system, system.contains("- demo_add: 两数相加") && system.contains("- demo_word_count: "));
        assertTrue(mcp.methods.toString(), mcp.methods.contains("tools/call"));
    }

    @Test
    public void serverThatWentDownGivesAnErrorResult() throws Exception {
        McpConfigStore.INSTANCE.save(a, List.of(new McpConfigStore.McpServer("demo", mcp.url(), null)));
        // This turn runs while the server is up; after close() the next call must come back as an
        // error result in the reply.
        turn("你好");
        mcp.close();
        String reply = turn("#tool:demo_word_count {\"text\":\"one two\"}");
        assertTrue(reply, reply.contains("错误: MCP 工具 demo_word_count 调用失败"));
    }

    @Test
    public void screenAddsTestsEditsAndDeletesServers() throws Exception {
        McpConfigActivity s = openSettings(a.getString(R.string.settings_mcp), McpConfigActivity.class);
        View root = s.getWindow().getDecorView();
        tap(root, a.getString(R.string.mcp_04));
        fill(dialog(), a.getString(R.string.mcp_12), "demo");
        fill(dialog(), a.getString(R.string.mcp_13), mcp.url());
        tap(dialog(), a.getString(R.string.mcp_15));
        long until = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 s, idling the main looper and sleeping so the background connection
        // test can finish.
        while (find(dialog(), "连接成功") == null && System.currentTimeMillis() < until) {
            idle(50);
            Thread.sleep(20);
        }
        // The success line is `mcp_33` formatted with the stub's server name and its 2 tools.
        assertEquals(a.getString(R.string.mcp_33, "stub-mcp", 2), find(dialog(), "连接").getText().toString());
        tap(dialog(), a.getString(R.string.kb_save));
        assertEquals(mcp.url(), McpConfigStore.INSTANCE.load(a).get(0).getUrl());

        tap(root, "demo");
        // After the rename the tools carry the `calc_` prefix, so `calc_add` with 1 and 2 must
        // return 3.
        fill(dialog(), a.getString(R.string.mcp_12), "calc");
        tap(dialog(), a.getString(R.string.kb_save));
        assertEquals("calc", McpConfigStore.INSTANCE.load(a).get(0).getName());
        assertTrue(turn("#tool:calc_add {\"a\":1,\"b\":2}").contains("返回：\n\n> 3"));

        tap(root, "calc");
        tap(dialog(), a.getString(R.string.btn_delete));
        // With the last server deleted the store is empty and the screen shows `mcp_07`.
        assertTrue(McpConfigStore.INSTANCE.load(a).isEmpty());
        assertTrue(find(root, a.getString(R.string.mcp_07)) != null);
    }
}

/*
 * Test helper for the agent tools: a chat turn whose model reply is the stand-in's tool call
 * ("#tool:NAME {json}"), the tool rows that the turn stored, and the answers given on the
 * security sheet, the way a user taps them.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

public abstract class ToolHarness extends AppHarness {

    @Before
    public void open() throws Exception {
        stub = Start.useStub();
        start();
    }

    /** Sends "#tool:NAME {json}" and returns the tool's result once the turn is over. */
    protected String run(String name, String json) throws Exception {
        send("#tool:" + name + " " + json);
        await(null);
        return result(name);
    }

    /** The result of the last call of `name` stored with the newest reply. */
    protected String result(String name) throws Exception {
        List<MemoryDb.SessionMsg> m = a.getMessages$app_release();
        JSONArray tools = new JSONArray(m.get(m.size() - 1).getTools());
        for (int i = tools.length() - 1; i >= 0; i--) {
            JSONObject t = tools.getJSONObject(i);
            if (t.getString("name").equals(name)) return t.getString("result");
        }
        throw new AssertionError("no " + name + " in " + tools);
    }

    /** Waits for the security sheet to show `label` and taps it. */
    protected void answer(String label) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            idle(50);
            View host = a.getSecuritySheetHost$app_release();
            if (host != null && host.getVisibility() == View.VISIBLE && find(host, label) != null) {
                tap(host, label);
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no sheet with " + label + "; screen:\n" + screen());
    }
}

package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppHarness {

    @Test
    public void launcherOpensChatWithWelcomeIntro() {
        start();
        List<ChatRow> rows = a.getChatRows$app_release();
        assertTrue(rows.stream().anyMatch(r -> r instanceof ChatRow.Welcome));
        String s = screen();
        assertTrue(s, s.contains(a.getString(R.string.welcome_title)));
        assertEquals(a.getString(R.string.ma_hint_input), a.getInput().getHint().toString());
    }

    @Test
    public void restartReopensSavedSession() throws Exception {
        stub = Start.useStub();
        start();
        send("第一条消息 #think #tool:get_time {}");
        await(null);
        long session = a.getCurrentSessionId$app_release();
        start();
        assertEquals(session, (long) a.getCurrentSessionId$app_release());
        // The sent message and its reply make the 2.
        assertEquals(2, a.getMessages$app_release().size());
        assertTrue(a.getChatRows$app_release().stream().anyMatch(r -> r instanceof ChatRow.AiRich));
        String s = screen();
        assertTrue(s, s.contains("第一条消息"));
        assertTrue("stored thinking row: " + s, s.contains("思考"));
        assertTrue("stored tool row: " + s, s.contains("调用 1 次工具"));
    }
}

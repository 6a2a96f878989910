/*
 * Robolectric tests of the session drawer on the chat screen: its order, opening, new chat, the
 * long-press menu, search and the saving of session messages. Sessions are made by sending
 * messages or written straight into a MemoryDb, and then shown by opening the drawer. The drawer
 * opens through the title bar, openDrawer or an edge swipe. The helpers find a row by its title
 * text, long-press it to get its menu, and flatten the drawer into a list of texts for order
 * checks.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest extends AppHarness {

    @Before
    public void open() throws Exception {
        stub = Start.useStub();
        start();
    }

    /** The session titles in the drawer, top to bottom (group headers included). */
    private List<String> drawerTitles() {
        List<String> out = new ArrayList<>();
        titles(a.getSessionList(), out);
        return out;
    }

    private static void titles(View v, List<String> out) {
        // A TextView is added even when hidden, while children of a hidden group are skipped, so
        // collapsed groups drop out of the list.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) titles(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private View sessionRow(String title) {
        TextView t = find(a.getSessionList(), title);
        assertNotNull(drawerTitles().toString(), t);
        // The row is the title's parent. On failure the message lists every drawer title.
        return (View) t.getParent();
    }

    /** Long-presses a session row and taps an item of its menu. */
    private void sessionAction(String title, int item) {
        sessionRow(title).performLongClick();
        idle(200);
        tapExact(dialog(), a.getString(item));
    }


    /**
     * Swipes from x=10 to x=240 at half height in five events 40 ms apart (DOWN, three MOVEs, UP),
     * each recycled after dispatch.
     */
    private void edgeDrag() {
        long t = SystemClock.uptimeMillis();
        float y = a.getRoot$app_release().getHeight() / 2f;
        float[] xs = {10, 30, 80, 160, 240};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + 40L * i, action, xs[i], y, 0);
            a.getRoot$app_release().dispatchTouchEvent(e);
            e.recycle();
        }
        idle(600);
    }

    @Test
    public void drawerListsScheduledAndPinnedFirstOpensNewAndSavesTheOpenReply() throws Exception {
        send("第一个会话");
        await(null);
        long first = a.getCurrentSessionId$app_release();
        MemoryDb db = new MemoryDb(a);
        // Saved with final argument 1, this session is expected above the pinned one.
        MemoryDbSessionKt.saveSession(db, "每日早报", List.of(new MemoryDb.SessionMsg("user", "早报", "", "", "", 1L, -1, "", 0, "")),
                ModeConfig.INSTANCE.modeValue(), 1);
        MemoryDbDiagKt.setPinned(db, first, true);

        a.getTitleBar().getChildAt(0).performClick();
        idle(600);
        assertTrue(a.getDrawerOpen());
        // New chat closes the drawer and clears the current id and the messages.
        tap(a.getDrawerPanel(), a.getString(R.string.mui_new_chat));
        assertFalse(a.getDrawerOpen());
        assertNull(a.getCurrentSessionId$app_release());
        assertTrue(a.getMessages$app_release().isEmpty());

        send("#stall 第二个会话");
        await("收到你的消");
        edgeDrag();
        assertTrue(a.getDrawerOpen());
        List<String> t = drawerTitles();
        int sched = t.indexOf("每日早报"), pinned = t.indexOf("📌 第一个会话"), second = t.indexOf("#stall 第二个会话");
        // The order must be 每日早报 first, then the pinned session with its "📌 " prefix, then the
        // newest.
        assertTrue(t.toString(), sched >= 0 && sched < pinned && pinned < second);

        sessionRow("📌 第一个会话").performClick();
        idle(600);
        assertEquals(first, (long) a.getCurrentSessionId$app_release());
        assertTrue(screen(), screen().contains("第一个会话"));
        // The second session was left while its reply was still open, yet both the question and
        // the reply text were saved.
        long secondId = MemoryDbSessionKt.listSessions(db, 5, ModeConfig.INSTANCE.modeValue(), 0).stream().filter(s -> s.getTitle().startsWith("#stall")).findFirst().get().getId();
        List<MemoryDb.SessionMsg> saved = MemoryDbSessionMsgsKt.loadSessionMessages(db, secondId);
        assertEquals(2, saved.size());
        assertTrue(saved.get(1).getContent(), saved.get(1).getContent().startsWith("收到你的消"));

        List<MemoryDb.SessionMsg> many = new ArrayList<>();
        // 130 alternating user and assistant rows with timestamps 1 to 130.
        for (int i = 0; i < 130; i++) many.add(new MemoryDb.SessionMsg(i % 2 == 0 ? "user" : "assistant", "第" + i + "条", "", "", "", 1L + i, -1, "", 0, ""));
        long big = MemoryDbSessionKt.saveSession(db, "长会话", many, ModeConfig.INSTANCE.modeValue(), 0);
        MemoryDbSessionKt.saveSession(db, "空会话", List.of(), ModeConfig.INSTANCE.modeValue(), 0);
        for (String title : new String[] {"长会话", "空会话"}) {
            MainUiDrawerKt.openDrawer(a);
            idle(600);
            sessionRow(title).performClick();
            idle(600);
        }
        send("长会话的下一句");
        await(null);
        // 130 plus the next question and its reply gives 132. None of the 30 older messages
        // outside the loaded window may be lost when the session is saved again.
        assertEquals("the tail window is saved after the 30 older messages", 132, MemoryDbSessionMsgsKt.countSessionMessages(db, big));
    }

    @Test
    public void longPressRenamesPinsAndDeletesTheOpenSession() throws Exception {
        send("原来的标题");
        await(null);
        long id = a.getCurrentSessionId$app_release();
        MainUiDrawerKt.openDrawer(a);
        idle(600);

        sessionAction("原来的标题", R.string.mui_rename);
        // The rename dialog holds an EditText prefilled with the old title.
        EditText name = (EditText) exact(dialog(), "原来的标题", false);
        name.setText("改过的名字");
        tapExact(dialog(), a.getString(R.string.mui_save));
        send("再问一句");
        await(null);
        MemoryDb db = new MemoryDb(a);
        // The new title is checked in the database after one more turn.
        assertEquals("改过的名字", MemoryDbDiagKt.sessionTitleOf(db, id));

        MainUiDrawerKt.openDrawer(a);
        idle(600);
        sessionAction("改过的名字", R.string.mui_pin);
        // get(0) is the first row listSessions returns, which is the session just pinned.
        assertTrue(MemoryDbSessionKt.listSessions(db, 5, ModeConfig.INSTANCE.modeValue(), 0).get(0).getPinned());
        sessionAction("📌 改过的名字", R.string.mui_unpin);
        assertFalse(MemoryDbSessionKt.listSessions(db, 5, ModeConfig.INSTANCE.modeValue(), 0).get(0).getPinned());

        sessionAction("改过的名字", R.string.mui_delete_session);
        // Deleting only asks at this point, so the session still exists until 删除 is confirmed.
        assertTrue("asks first", MemoryDbDiagKt.sessionExists(db, id));
        tapExact(dialog(), a.getString(R.string.mui_delete));
        assertFalse(MemoryDbDiagKt.sessionExists(db, id));
        // Deleting the open session also clears the chat, as after a new chat.
        assertNull(a.getCurrentSessionId$app_release());
        assertTrue(a.getMessages$app_release().isEmpty());
        assertFalse(drawerTitles().contains("改过的名字"));
        assertFalse(screen().contains("再问一句"));
    }

    @Test
    public void searchShowsTextAndThinkingHitsAndOpensTheSessionAtTheHit() throws Exception {
        send("#think 海豚怎么睡觉");
        await(null);
        long dolphins = a.getCurrentSessionId$app_release();
        MainActivitySessionKt.startNewSession(a);
        send("别的话题");
        await(null);

        MainUiDrawerKt.openDrawer(a);
        idle(600);
        EditText field = (EditText) ((LinearLayout) a.getSearchWrap$app_release()).getChildAt(0);
        Dialog before = ShadowDialog.getLatestDialog();
        // A whitespace-only query opens no dialog; the latest dialog must stay the same object.
        field.setText("  ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);
        assertSame("an empty query searches nothing", before, ShadowDialog.getLatestDialog());

        field.setText("海豚");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Search results come back later, so this polls up to 5 seconds for a new dialog.
        long until = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < until) {
            idle(100);
            Thread.sleep(20);
        }
        View results = dialog();
        // Two hits in all. The thinking column narrows them to one, whose thinking text is shown.
        assertNotNull(find(results, a.getString(R.string.mui_search_hits, 2)));
        tapExact(results, a.getString(R.string.mui_col_ai_think));
        assertNotNull(find(results, a.getString(R.string.mui_search_hits, 1)));
        assertTrue(text(results), text(results).contains("先看清问题"));
        // Switches back to the session column so the tap below hits the session title.
        tapExact(results, a.getString(R.string.mui_col_session));

        tap(results, "#think 海豚怎么睡觉");
        idle(600);
        assertEquals(dolphins, (long) a.getCurrentSessionId$app_release());
        List<ChatRow> rows = a.getChatRows$app_release();
        NyralRecyclerView list = a.getChatRec();
        View lit = null;
        // The highlighted row is found by its non-null background; if several rows have one, the
        // last wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ViewGroup) list.getChildAt(i)).getBackground() != null) lit = list.getChildAt(i);
        }
        assertNotNull("a row is highlighted", lit);
        ChatRow row = rows.get(list.getChildAdapterPosition(lit));
        assertTrue(row instanceof ChatRow.User);
        // The hit row must be a user row with id 0, so the session opened at the searched message.
        assertEquals(0L, row.getId());
    }
}

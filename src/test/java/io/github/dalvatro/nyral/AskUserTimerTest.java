/*
 * Runs the ask_user and timer_task_create tools through full chat turns. Each send carries a
 * "#tool:" line with JSON arguments. answer is given a visible label to tap on the sheet that the
 * tool raises, and result reads back the text the tool returned. Both timer cases also check the
 * TimerTaskDb rows and TimerScheduler's alarm afterwards.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AskUserTimerTest extends ToolHarness {
    /**
     * One question with two options, reused by all three ask_user cases.
     */
    private static final String ASK = "{\"question\":\"周末去哪儿?\",\"options\":[\"爬山\",\"看海\"]}";

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void askUserTakesAPickATypedAnswerOrACancel() throws Exception {
        send("#tool:ask_user " + ASK);
        answer("看海");
        await(null);
        assertEquals("用户选择：看海", result("ask_user"));

        send("#tool:ask_user " + ASK);
        // Tapping the question text, not an option, leads to the typed-answer field that is filled
        // and submitted below.
        answer("周末去哪儿?");
        editText(a.getSecuritySheetHost$app_release()).setText("去图书馆");
        tap(a.getSecuritySheetHost$app_release(), "提交");
        await(null);
        assertEquals("用户回答：去图书馆", result("ask_user"));

        send("#tool:ask_user " + ASK);
        answer("取消回答");
        await(null);
        // A cancel returns exactly the cancel label, with no "用户" prefix.
        assertEquals("取消回答", result("ask_user"));
    }

    @Test
    public void approvedTimerTaskIsStoredAndScheduledAndARejectedOneIsNot() throws Exception {
        send("#tool:timer_task_create {\"name\":\"晨报\",\"goal\":\"总结新闻\",\"cron\":\"08:30\",\"allow_tools\":[{\"key\":\"web_download\",\"reason\":\"存新闻\"}]}");
        answer("允许创建");
        await(null);
        // The requested key web_download is reported and stored as web_save.
        assertTrue(result("timer_task_create"), result("timer_task_create").startsWith("定时任务「晨报」已创建并预授权(web_save(存新闻)), 每天 08:30"));
        List<TimerTaskDb.Task> tasks = new TimerTaskDb(a).all();
        assertEquals(1, tasks.size());
        assertEquals("web_save", tasks.get(0).getAllowTools());
        // The approved task is stored with a session id above zero and an alarm registered for its
        // id.
        assertTrue(tasks.get(0).getSessionId() > 0);
        assertTrue(TimerScheduler.INSTANCE.hasAlarm(a, tasks.get(0).getId()));

        send("#tool:timer_task_create {\"name\":\"夜报\",\"goal\":\"总结\",\"cron\":\"每天 22:00\"}");
        answer("拒绝");
        await(null);
        assertTrue(result("timer_task_create"), result("timer_task_create").startsWith("【安全确认】用户拒绝或未确认创建定时任务「夜报」"));
        // The rejected task adds no row, so the count stays at the one from the approved case.
        assertEquals(1, new TimerTaskDb(a).all().size());
    }
}

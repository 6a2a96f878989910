/*
 * Scheduled tasks, each job started as the app starts it: the screens from MainActivity's drawer,
 * alarms fired by Robolectric's AlarmManager as its clock advances, TaskService started with the
 * Intent the code sent, the app restarted through NyralApp.onCreate. The chat stand-in
 * (stubs.ChatCompletionsStub) answers the runs. The app package is instrumented so that its
 * System.currentTimeMillis() is Robolectric's clock; each test starts at 08:00 today (JDK calls
 * such as Calendar.getInstance() still read the real clock).
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Expected alarm times below are offsets from t0 (08:00 today); for example, 21:00 is t0 + 13 * 60
 * * MIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.github.dalvatro.nyral")
public class TimerTaskTest extends AppHarness {
    /**
     * One minute in milliseconds; 13 * 60 * MIN is thirteen hours.
     */
    private static final long MIN = 60_000L;
    private Application app;
    private TimerTaskDb db;
    /**
     * 08:00 today in epoch milliseconds, set as Robolectric's clock before each test.
     */
    private long t0;
    /**
     * Running count of TaskService stops seen by awaitRun; the shadow hands out each stop only
     * once, so the count is kept across calls within a test.
     */
    private int stopped;

    @Before
    public void eightOClock() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // Calendar reads the real clock for today's date, and zeroing the minute, second and
        // millisecond fields pins t0 to exactly 08:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        t0 = c.getTimeInMillis();
        // This moves Robolectric's clock, which instrumented app code reads through
        // System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(t0);
        db = new TimerTaskDb(app);
        // NyralApp.onCreate started the recovery check; let it finish before tasks are made.
        long until = System.currentTimeMillis() + 5_000;
        // The recovery check has finished once timer_boot_state holds last_reason; the loop waits
        // up to 5 s and then goes on even if the key never appears.
        while (!app.getSharedPreferences("timer_boot_state", 0).contains("last_reason")
                && System.currentTimeMillis() < until) Thread.sleep(20);
    }

    @Test
    public void drawerOpensTaskList() throws Exception {
        task("晨报", "整理新闻", "每天 09:00");
        Activity list = openList();
        String s = text(list);
        assertTrue(s, s.contains("晨报"));
        // At 08:00 a daily 09:00 task's next run is today, so the list shows 今天 09:00 next to the
        // cron description.
        assertTrue(s, s.contains("今天 09:00"));
        assertTrue(s, s.contains("每天 09:00"));
        // The list keeps the keep-alive service running; Android 14 needs its declared type.
        ServiceInfo keep = app.getPackageManager().getServiceInfo(new ComponentName(app, TimerKeepAliveService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                keep.getForegroundServiceType());
    }

    @Test
    public void fabCreatesTaskWithAlarmAndSession() throws Exception {
        ActivityController<TimerTaskActivity> list = listController();
        // The new-task button is found by its content description, not by its text.
        click(list.get(), list.get().getString(R.string.cd_new_task));
        Activity edit = opened(TimerTaskEditActivity.class).get();
        fill(edit, "晚报", "汇总今天的要闻");
        tap(edit.getWindow().getDecorView(), "21:00");
        tap(edit.getWindow().getDecorView(), "创建任务");
        // Creating the task closes the editor.
        assertTrue(edit.isFinishing());
        TimerTaskDb.Task t = db.all().get(0);
        assertEquals("每天 21:00", t.getCronDesc());
        // Saving also creates the task's session in MemoryDb.
        assertTrue(MemoryDbDiagKt.sessionExists(new MemoryDb(app), t.getSessionId()));
        // 21:00 is thirteen hours after t0, so the alarm is set for t0 + 13 * 60 * MIN.
        assertEquals(t0 + 13 * 60 * MIN, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // Pausing and resuming the list makes it reload, so the new task appears.
        list.pause().resume();
        assertTrue(text(list.get()).contains("晚报"));
    }

    @Test
    public void detailEditsTask() throws Exception {
        long id = task("晨报", "整理新闻", "每天 09:00");
        ActivityController<TimerTaskDetailActivity> c = openDetail("晨报");
        Activity detail = c.get();
        tap(detail.getWindow().getDecorView(), "编辑");
        Activity edit = opened(TimerTaskEditActivity.class).get();
        fill(edit, "早间简报", "整理科技新闻");
        tap(edit.getWindow().getDecorView(), "12:00");
        tap(edit.getWindow().getDecorView(), "保存");
        assertEquals("每天 12:00", db.get(id).getCronDesc());
        // The time moved to 12:00, four hours after t0, so the alarm moves with it.
        assertEquals(t0 + 4 * 60 * MIN, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        c.pause().resume();
        String s = text(detail);
        assertTrue(s, s.contains("早间简报") && s.contains("整理科技新闻") && s.contains("今天 12:00"));
    }

    @Test
    public void detailDisablesSetsAllowedToolsAndDeletes() throws Exception {
        long id = task("晨报", "整理新闻", "每天 09:00");
        TimerTaskDetailActivity detail = openDetail("晨报").get();
        // Off asks first; 停用 stores it and drops the alarm, and the screen says so.
        switchOf(root(detail)).performClick();
        // Lets the confirmation dialog appear before its button is tapped.
        idle(300);
        tapExact(dialog(), detail.getString(R.string.btn_disable));
        assertFalse(db.get(id).getEnabled());
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(text(detail).contains(detail.getString(R.string.timer_disabled)));
        // The allowed-tools card: the checked tool is stored.
        tap(root(detail), detail.getString(R.string.timer_preauth));
        // The dialog lists tools by their catalog label, looked up here for shell_run, while the
        // stored value is the tool id.
        tap(dialog(), SecurityConfig.INSTANCE.getALLOW_CATALOG().get("shell_run"));
        tapExact(dialog(), detail.getString(R.string.menu_save));
        assertEquals("shell_run", db.get(id).getAllowTools());
        // Delete asks, then removes the task and closes the screen.
        tap(root(detail), detail.getString(R.string.timer_delete_title));
        tapExact(dialog(), detail.getString(R.string.btn_delete));
        assertNull(db.get(id));
        assertTrue(detail.isFinishing());
    }

    /**
     * Depth-first search for the first SwitchView in v's tree; returns null when there is none.
     */
    private static SwitchView switchOf(View v) {
        if (v instanceof SwitchView) return (SwitchView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SwitchView s = switchOf(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void detailShowsFiveNewestRuns() throws Exception {
        long id = task("晨报", "整理新闻", "每天 09:00");
        for (int i = 1; i <= 7; i++) {
            // For i = 1..7, the first time value falls with i (t0 − 1 h down to t0 − 7 h) while
            // the second rises (t0 − 7 h up to t0 − 1 h); the expected order puts 第7次 first, shows
            // 第3次, and cuts 第2次, which matches the second value and the order of insertion.
            TimerRunsDbKt.recordRun(db, id, t0 - i * 60 * MIN, t0 - (8 - i) * 60 * MIN, true, false, "第" + i + "次");
        }
        String s = text(openDetail("晨报").get());
        assertTrue(s, s.indexOf("第7次") >= 0 && s.indexOf("第7次") < s.indexOf("第3次"));
        assertFalse(s, s.contains("第2次"));
    }

    @Test
    public void alarmRunWritesSessionLedgerAndNotification() throws Exception {
        long id = alarmRun("整理新闻");
        TimerTaskDb.Task t = awaitRun(id);
        assertTrue(t.getLastResult(), t.getLastResult().contains("整理新闻"));
        List<MemoryDb.SessionMsg> msgs = MemoryDbSessionMsgsKt.loadSessionMessages(new MemoryDb(app), t.getSessionId());
        // The session holds the goal that was sent and the reply; the reply, the second message,
        // must contain the goal text.
        assertEquals(2, msgs.size());
        assertTrue(msgs.get(1).getContent().contains("整理新闻"));
        TimerTaskDb.RunRecord r = TimerRunsDbKt.recentRuns(db, 1).get(0);
        assertTrue(r.getOk());
        // The 08:30 slot is t0 + 30 min, and the next alarm is tomorrow's slot: t0 + 24 h + 30
        // min.
        assertEquals(t0 + 30 * MIN, r.getSlotTs());
        assertEquals(t0 + 24 * 60 * MIN + 30 * MIN, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        Notification done = notification(TaskService.NOTIF_DONE_ID);
        assertEquals("晨报", done.extras.getString(Notification.EXTRA_TITLE));
        // Sending the done notification's content intent opens the task's detail screen.
        done.contentIntent.send();
        Activity detail = opened(TimerTaskDetailActivity.class).get();
        assertFalse(detail.isFinishing());
        assertTrue(text(detail).contains("整理新闻"));
    }

    @Test
    public void runNowFromDetailShowsTheRun() throws Exception {
        stub = Start.useStub();
        long id = task("晨报", "整理新闻", "每天 09:00");
        ActivityController<TimerTaskDetailActivity> c = openDetail("晨报");
        Activity detail = c.get();
        tap(detail.getWindow().getDecorView(), "立即执行");
        startSentTaskService();
        awaitRun(id);
        assertTrue(TimerRunsDbKt.recentRuns(db, 1).get(0).getOk());
        c.pause().resume();
        String s = text(detail);
        // The refreshed detail shows the run with its ✓ mark and its 当前时间 text.
        assertTrue(s, s.contains("✓") && s.contains("[当前时间]"));
    }

    @Test
    public void stalledRunEndsAtWatchdog() throws Exception {
        long id = alarmRun("#stall 整理新闻");
        // The #stall goal keeps the run waiting; once the stub has the request, idling the clock
        // by TIMER_TASK_WATCHDOG_MS makes the watchdog end the run with the 30-minute timeout
        // text.
        awaitRequests(1);
        idle(TaskService.TIMER_TASK_WATCHDOG_MS);
        TimerTaskDb.Task t = awaitRun(id);
        assertEquals("失败: 超时(30min)未返回", t.getLastResult());
        assertFalse(TimerRunsDbKt.recentRuns(db, 1).get(0).getOk());
    }

    @Test
    public void healthShowsSevenDayStats() throws Exception {
        long id = task("晨报", "整理新闻", "每天 09:00");
        // One success and one failed catch-up run, so the seven-day report counts 2 runs: 1
        // success, 1 failure, 1 catch-up.
        TimerRunsDbKt.recordRun(db, id, t0 - 60 * MIN, t0 - 60 * MIN, true, false, "好");
        TimerRunsDbKt.recordRun(db, id, t0 - 30 * MIN, t0 - 30 * MIN, false, true, "失败: 断网");
        Activity list = openList();
        click(list, list.getString(R.string.cd_run_report));
        Activity health = opened(TimerHealthActivity.class).get();
        assertTrue(text(health), text(health).contains("共运行 2 次：成功 1 次，失败 1 次，补跑 1 次"));
    }

    @Test
    public void restartCatchesUpMissedSlot() throws Exception {
        stub = Start.useStub();
        long id = task("晨报", "整理新闻", "每天 09:00");
        // A reboot before 09:00: the restart re-arms the lost alarm (the catch-up baseline is set).
        reboot(id);
        restartApp();
        awaitRecovery();
        // The device is off across 09:00, then starts again.
        reboot(id);
        // Two hours pass with no alarm armed, so the 09:00 slot at t0 + 1 h is missed.
        idle(2 * 60 * MIN);
        restartApp();
        // On start the app asks for a TaskService to run the missed slot, which is started here as
        // the system would.
        startSentTaskService();
        awaitRun(id);
        TimerTaskDb.RunRecord r = TimerRunsDbKt.recentRuns(db, 1).get(0);
        assertTrue(r.getOk() && r.getCatchUp());
        assertEquals("晨报 · 补跑", notification(TaskService.NOTIF_DONE_ID).extras.getString(Notification.EXTRA_TITLE));
        // After the catch-up run, the next alarm is tomorrow's 09:00: t0 + 25 h.
        assertEquals(t0 + 25 * 60 * MIN, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void notificationCancelStopsTheRun() throws Exception {
        long id = alarmRun("#stall 整理新闻");
        awaitRequests(1);
        // The first action of the running-task notification is used to cancel the run.
        notification(TaskService.NOTIF_ID).actions[0].actionIntent.send();
        idle(100);
        awaitRun(id, 2);
        // The newest run must have an end time; an endTs of 0 would mean it was left open.
        assertEquals(0, TimerRunsDbKt.recentRuns(db, 1).stream().filter(r -> r.getEndTs() == 0).count());
    }

    @Test
    public void notificationRetryResendsLastMessage() throws Exception {
        stub = Start.useStub();
        // A chat turn in MainActivity comes first, so there is a last message for the retry to
        // send again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        a = main.get();
        idle(300);
        send("第一问");
        await(null);
        long id = alarmRun("整理新闻");
        // The retry action is taken from the running-task notification while the run is still in
        // progress.
        PendingIntent retry = notification(TaskService.NOTIF_ID).actions[1].actionIntent;
        awaitRun(id);
        retry.send();
        // The retry starts MainActivity, and that intent is handed to the live activity through
        // newIntent; the stub must then have received 第一问 twice in total.
        main.newIntent(next(MainActivity.class));
        idle(100);
        await(null);
        assertEquals(2, asked("第一问"));
    }

    @Test
    public void failingProviderRecordsFailure() throws Exception {
        long id = alarmRun("#error:500 整理新闻");
        TimerTaskDb.Task t = awaitRun(id);
        // A failing provider puts the HTTP 500 failure into the task, a 执行失败 reply into the
        // session and a failure notification up, and posts no done notification.
        assertTrue(t.getLastResult(), t.getLastResult().startsWith("失败: HTTP 500"));
        assertFalse(TimerRunsDbKt.recentRuns(db, 1).get(0).getOk());
        List<MemoryDb.SessionMsg> msgs = MemoryDbSessionMsgsKt.loadSessionMessages(new MemoryDb(app), t.getSessionId());
        assertTrue(msgs.get(1).getContent().startsWith("执行失败"));
        assertNotNull(notification(TaskService.NOTIF_FAIL_ID));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TaskService.NOTIF_DONE_ID));
    }

    // ---- helpers ----

    /** A task as the editor saves it: the row, its kind=1 session and its alarm. */
    private long task(String name, String goal, String cron) {
        long id = db.insert(name, goal, cron, 0, "");
        // Binds the task to a new session of kind 1 with no messages, as the editor does.
        db.bindSession(id, MemoryDbSessionKt.saveSession(new MemoryDb(app), name, new ArrayList<>(), 0, 1));
        TimerScheduler.INSTANCE.schedule(app, id, cron);
        return id;
    }

    /** A task due at 08:30 whose alarm fires as the clock reaches it; the run is started. */
    private long alarmRun(String goal) throws Exception {
        // The stub provider is made current only if the test has not already done so.
        if (stub == null) stub = Start.useStub();
        // With auto-schedule on, the shadow AlarmManager fires alarms as the clock passes them;
        // idling 30 min from 08:00 reaches the 08:30 alarm, which asks for TaskService.
        ShadowAlarmManager.setAutoSchedule(true);
        long id = task("晨报", goal, "每天 08:30");
        idle(30 * MIN);
        startSentTaskService();
        return id;
    }

    /** How many requests the stand-in got whose last message holds `text`. */
    private long asked(String text) {
        // A request counts when the last entry of its messages array contains text; the retry
        // sends that message again.
        return stub.requests.stream().filter(r -> {
            org.json.JSONArray m = r.optJSONArray("messages");
            return m != null && m.optJSONObject(m.length() - 1).toString().contains(text);
        }).count();
    }

    /** MainActivity → drawer → 定时任务. */
    private ActivityController<TimerTaskActivity> listController() {
        start();
        // Opens the drawer from code and waits for it before tapping the 定时任务 entry.
        MainUiDrawerKt.openDrawer(a);
        idle(400);
        tap(a.getWindow().getDecorView(), a.getString(R.string.timer_title));
        // The list is built from the Intent that the drawer tap started.
        return Robolectric.buildActivity(TimerTaskActivity.class, next(TimerTaskActivity.class)).setup();
    }

    private Activity openList() {
        return listController().get();
    }

    private ActivityController<TimerTaskDetailActivity> openDetail(String name) {
        Activity list = openList();
        tap(list.getWindow().getDecorView(), name);
        ActivityController<TimerTaskDetailActivity> c = opened(TimerTaskDetailActivity.class);
        assertFalse(c.get().isFinishing());
        return c;
    }

    /** The next activity the app started of this class, started as the system would. */
    private <T extends Activity> ActivityController<T> opened(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, next(cls)).setup();
        // Idling lets the new screen's loading finish before it is inspected.
        idle(300);
        return c;
    }

    private Intent next(Class<?> cls) {
        Intent i;
        // Drains started activities until one of cls appears; starts of other classes taken along
        // the way are lost to later calls.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        throw new AssertionError("no start of " + cls.getSimpleName());
    }

    private void fill(Activity edit, String name, String goal) {
        // The editor's first input takes the name and its second takes the goal.
        input(root(edit), 0).setText(name);
        input(root(edit), 1).setText(goal);
    }

    /** Clicks the view whose content description is `cd`. */
    private void click(Activity act, String cd) {
        ArrayList<View> found = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(found, cd, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the first view found with that description and fails if there is none.
        found.get(0).performClick();
        idle(300);
    }

    private static String text(Activity act) {
        return text(root(act));
    }

    /** Starts, as the system would, the TaskService the app asked for with its Intent. */
    private TaskService startSentTaskService() throws InterruptedException {
        // The service is created and sent one start command with flags 0 and start id 1, using the
        // Intent the app sent.
        return Robolectric.buildService(TaskService.class, sentService(TaskService.class)).create().startCommand(0, 1).get();
    }

    /** The next start of this service that the app asked for (waiting for it a while). */
    private Intent sentService(Class<?> cls) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            Intent i;
            // Every queued service start is checked on each pass; between passes the looper and
            // the clock get 10 ms and real time 20 ms, for up to 10 s.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(cls.getName())) return i;
            }
            idle(10);
            Thread.sleep(20);
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Waits until the run has closed: last_run_ts written and TaskService stopped `stops` times. */
    private TimerTaskDb.Task awaitRun(long id, int stops) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            Intent stop = shadowOf(app).getNextStoppedService();
            // Stops are consumed from the shadow once, so they are added to the stopped field; the
            // run counts as closed only when enough stops were seen and last_run_ts is above 0.
            if (stop != null && stop.getComponent().getClassName().equals(TaskService.class.getName())) stopped++;
            if (stopped >= stops && db.get(id).getLastRunTs() > 0) return db.get(id);
            idle(10);
            Thread.sleep(20);
        }
        throw new AssertionError("the run did not close");
    }

    private TimerTaskDb.Task awaitRun(long id) throws InterruptedException {
        return awaitRun(id, 1);
    }

    /** Waits until the recovery that the restart started has armed the alarm and finished. */
    private void awaitRecovery() throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (alarms().peekNextScheduledAlarm() == null && System.currentTimeMillis() < until) Thread.sleep(20);
        assertNotNull(alarms().peekNextScheduledAlarm());
        // Entering and leaving a block synchronized on TimerRecovery.INSTANCE waits until a
        // recovery holding that lock has released it.
        synchronized (TimerRecovery.INSTANCE) { }
    }

    private void awaitRequests(int n) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (stub.requests.size() < n && System.currentTimeMillis() < until) Thread.sleep(20);
        // After the stub holds at least n requests, a further 200 ms passes before the test goes
        // on.
        assertTrue(stub.requests.size() >= n);
        Thread.sleep(200);
    }

    /** A reboot: the system drops the app's alarms. */
    private void reboot(long id) {
        // FLAG_NO_CREATE returns the alarm's existing PendingIntent, matched by request code id
        // and receiver, rather than making a new one.
        PendingIntent pi = PendingIntent.getBroadcast(app, (int) id,
                new Intent(app, TimerWakeReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        app.getSystemService(AlarmManager.class).cancel(pi);
        // The PendingIntent is also cancelled, so a later FLAG_NO_CREATE lookup by the app finds
        // no alarm, as after a reboot.
        pi.cancel();
    }

    /** The process starts again: the system creates the application. */
    private void restartApp() {
        // Running onCreate again makes the application perform its start-up work, including the
        // timer recovery, a second time.
        app.onCreate();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private Notification notification(int id) {
        // Fails the test, naming the id, when no notification with that id is posted.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        assertNotNull("notification " + id, n);
        return n;
    }
}

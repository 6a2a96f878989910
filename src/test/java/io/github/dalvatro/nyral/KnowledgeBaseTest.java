/*
 * The knowledge-base jobs, each started from MainActivity (drawer → 知识库, or drawer → 外观与功能)
 * on a knowledge base made through KnowledgeBaseDb's own create calls.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeBaseTest extends AppHarness {
    private KnowledgeBaseDb db;
    private long book, chapter, grad, loss;

    @Before
    public void makeKnowledgeBase() {
        db = new KnowledgeBaseDb(RuntimeEnvironment.getApplication());
        book = db.createBook("机器学习", "", "");
        chapter = db.createChapter(book, "优化方法", "", "");
        // The 12 passed here comes back as "来自会话 #12" in readEntryShowsMetaAndMarkdown, and the
        // `**` marks make the first word bold.
        grad = db.createEntry(chapter, "梯度下降", "**学习率** 决定每一步的大小", 12, "");
        loss = db.createEntry(chapter, "损失函数", "衡量预测与真值的差距", 0, "");
    }

    /** The next activity of class `cls` that `from` started, created as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Pops started intents until one names `cls`; intents for other classes are discarded. The
        // match is built with setup() and given 300 ms idle, and an empty queue fails the test
        // with the class name.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                T t = Robolectric.buildActivity(cls, i).setup().get();
                idle(300);
                return t;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private <T extends Activity> T fromDrawer(String item, Class<T> cls) {
        start();
        // Clicking child 0 of the title bar opens the drawer; the 800 ms idle lets it open before
        // the item is tapped.
        a.getTitleBar().getChildAt(0).performClick();
        idle(800);
        tap(a.getWindow().getDecorView(), item);
        return next(a, cls);
    }

    private KnowledgeBaseActivity openKb() {
        return fromDrawer("知识库", KnowledgeBaseActivity.class);
    }

    private KnowledgeEntryActivity openEntry(String title) {
        // Each level is a new KnowledgeBaseActivity started by the one before: books, then
        // chapters, then entries, then the entry itself.
        KnowledgeBaseActivity books = openKb();
        tap(root(books), "机器学习");
        KnowledgeBaseActivity chapters = next(books, KnowledgeBaseActivity.class);
        tap(root(chapters), "优化方法");
        KnowledgeBaseActivity entries = next(chapters, KnowledgeBaseActivity.class);
        tap(root(entries), title);
        return next(entries, KnowledgeEntryActivity.class);
    }

    @Test
    public void browseBooksChaptersEntries() {
        KnowledgeBaseActivity books = openKb();
        String s = text(root(books));
        // One chapter and two entries, all made in @Before, give "1 章 · 2 条".
        assertTrue(s, s.contains("机器学习") && s.contains("1 章 · 2 条"));
        tap(root(books), "机器学习");
        KnowledgeBaseActivity chapters = next(books, KnowledgeBaseActivity.class);
        s = text(root(chapters));
        assertTrue(s, s.contains("优化方法") && s.contains("2 条 · "));
        tap(root(chapters), "优化方法");
        KnowledgeBaseActivity entries = next(chapters, KnowledgeBaseActivity.class);
        s = text(root(entries));
        assertTrue(s, s.contains("共 2 条") && s.contains("梯度下降") && s.contains("损失函数") && s.contains("v1 · "));
        tap(root(entries), "损失函数");
        // The entry screen is not built; only the `entryId` extra of the started intent is checked
        // against `loss`.
        assertEquals(loss, shadowOf(entries).getNextStartedActivity().getLongExtra("entryId", 0));
    }

    @Test
    public void searchInBookModeAndEmptySearch() {
        KnowledgeBaseActivity books = openKb();
        // Only `grad`'s body holds 学习率, so the result reads "找到 1 条" with its book/chapter path
        // and leaves `loss` out; idle(100) lets the search run.
        books.getSearchEt$app_release().setText("学习率");
        idle(100);
        String s = text(root(books));
        assertTrue(s, s.contains("找到 1 条") && s.contains("梯度下降") && s.contains("机器学习 / 优化方法"));
        assertFalse(s, s.contains("损失函数"));
        // × empties the field and brings the book list back.
        tap(root(books), "×");
        assertEquals("", books.getSearchEt$app_release().getText().toString());
        assertTrue(text(root(books)).contains("1 章 · 2 条"));
        books.getSearchEt$app_release().setText("量子");
        idle(100);
        assertTrue(text(root(books)).contains("没有找到匹配的条目"));
    }

    @Test
    public void readEntryShowsMetaAndMarkdown() {
        KnowledgeEntryActivity e = openEntry("梯度下降");
        String s = text(root(e));
        assertTrue(s, s.contains("梯度下降") && s.contains("v1 · 来自会话 #12 · 更新于 "));
        TextView body = find(root(e), "学习率");
        // The rendered text has lost the `**` marks, and one StyleSpan covering offsets 0 to 3 is
        // the bold "学习率".
        assertEquals("学习率 决定每一步的大小", body.getText().toString());
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, 3, StyleSpan.class).length);
    }

    @Test
    public void editRaisesVersion() {
        KnowledgeEntryActivity e = openEntry("梯度下降");
        tap(root(e), "编辑");
        input(dialog(), 0).setText("  随机梯度下降 ");
        input(dialog(), 1).setText("每次只取一批样本");
        tapExact(dialog(), "保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        String s = text(root(e));
        assertTrue(s, s.contains("随机梯度下降") && s.contains("v2 · ") && s.contains("每次只取一批样本"));
        // One save moves the stored version from 1 to 2.
        assertEquals(2, db.getEntry(grad).getVersion());
    }

    @Test
    public void softDeleteHidesEntry() {
        KnowledgeEntryActivity e = openEntry("梯度下降");
        tap(root(e), "删除");
        tapExact(dialog(), "删除");
        assertTrue(e.isFinishing());
        // The deletion is soft: the row still exists with its flag set, and `listEntries(chapter,
        // false)` then gives 1 of 2, so `false` leaves deleted entries out.
        assertTrue(db.getEntry(grad).getDeleted());
        assertEquals(1, db.listEntries(chapter, false).size());
    }

    @Test
    public void historyListsEntryAudits() {
        // Renamed through the database before the UI opens, so the list shows the new title while
        // the creation audit keeps the old one.
        db.updateEntry(grad, "梯度下降法", "新内容");
        KnowledgeEntryActivity e = openEntry("梯度下降法");
        tap(root(e), "历史");
        String s = text(dialog());
        assertTrue(s, s.contains("修改") && s.contains("更新条目: 梯度下降法 (v1→v2)"));
        assertTrue(s, s.contains("创建") && s.contains("新建条目: 梯度下降"));
    }

    @Test
    public void moreMenuTrashRestorePurgeAndAudit() throws InterruptedException {
        db.softDeleteEntry(grad);
        // Keeps the two soft deletes at least 5 ms apart.
        Thread.sleep(5);
        db.softDeleteEntry(loss);
        KnowledgeBaseActivity books = openKb();
        tap(books.getMoreBtn$app_release(), "⋯");
        tap(books.getPopup$app_release().getContentView(), "回收站");
        KnowledgeTrashActivity trash = next(books, KnowledgeTrashActivity.class);
        tap(root(trash), "损失函数");
        KnowledgeEntryActivity opened = next(trash, KnowledgeEntryActivity.class);
        // An entry opened from the trash has no 编辑 button and is marked 已删除.
        assertNull(find(root(opened), "编辑"));
        assertTrue(text(root(opened)).contains("已删除"));
        tap(root(trash), "恢复");
        // The tap restored `loss`; the purge that follows removes `grad` for good, so getEntry
        // returns null and the trash is empty.
        assertFalse(db.getEntry(loss).getDeleted());
        tap(root(trash), "彻底删除");
        tapExact(dialog(), "彻底删除");
        assertNull(db.getEntry(grad));
        assertTrue(text(root(trash)).contains("回收站是空的"));

        tap(books.getMoreBtn$app_release(), "⋯");
        tap(books.getPopup$app_release().getContentView(), "修改记录");
        KnowledgeAuditActivity audit = next(books, KnowledgeAuditActivity.class);
        String s = text(root(audit));
        assertTrue(s, s.contains("条目  ·  彻底删除") && s.contains("彻底删除条目: 梯度下降") && s.contains("从回收区恢复"));
        // The purge record points at an entry that no longer exists, so the entry screen it opens
        // finishes at once with the toast "条目不存在".
        tap(root(audit), "彻底删除条目");
        KnowledgeEntryActivity gone = next(audit, KnowledgeEntryActivity.class);
        assertTrue(gone.isFinishing());
        assertEquals("条目不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appearanceSwitchAsksThenStores() {
        AppearanceActivity ap = fromDrawer("外观与功能", AppearanceActivity.class);
        // Turning the switch on asks in a dialog: 取消 leaves it off, 确定 stores `kb_enabled` in
        // `knowledge_base`; the third tap turns it off with no dialog answered.
        tap(root(ap), "知识库");
        assertTrue(text(dialog()).contains("开启知识库"));
        tapExact(dialog(), "取消");
        assertFalse(KnowledgeBaseConfig.INSTANCE.isEnabled(ap));
        tap(root(ap), "知识库");
        tapExact(dialog(), "确定");
        assertTrue(ap.getSharedPreferences("knowledge_base", 0).getBoolean("kb_enabled", false));
        tap(root(ap), "知识库");
        assertFalse(KnowledgeBaseConfig.INSTANCE.isEnabled(ap));
    }
}

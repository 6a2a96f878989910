package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkDirToolsTest extends ToolHarness {

    @Test
    public void writtenFileIsListedAndReadBackAndAMissingOneIsReported() throws Exception {
        String r = run("file_write", "{\"name\":\"note.txt\",\"subDir\":\"文件\",\"content\":\"第一行\\n第二行\\n第三行\"}");
        // 29 bytes is nine Chinese characters at 3 UTF-8 bytes each, plus two newlines.
        assertEquals("已写入 /storage/emulated/0/Download/Nyral_work/文件/note.txt (29 字节)", r);
        r = run("workdir_list", "{}");
        assertTrue(r, r.contains("共 1 个文件") && r.contains("文件/note.txt"));
        r = run("file_read", "{\"path\":\"文件/note.txt\",\"offset\":2}");
        // Offset 2 starts at the second line, and each line comes back numbered as "N: text".
        assertTrue(r, r.contains("第 2-3 行 / 共 3 行") && r.contains("2: 第二行\n3: 第三行"));
        r = run("file_write", "{\"name\":\"note.txt\",\"subDir\":\"文件\",\"content\":\"改过了\"}");
        assertTrue("the same name is overwritten in place", run("file_read", "{\"path\":\"文件/note.txt\"}").contains("1: 改过了"));
        // Overwriting in place still leaves one file in the listing.
        assertTrue(run("workdir_list", "{}").contains("共 1 个文件"));
        assertEquals("工作目录中未找到文件 nothing.txt", run("file_read", "{\"path\":\"nothing.txt\"}"));
        // The name given as "分析 (2).c.txt" is saved as 分析.c in the root folder, since no subDir is
        // given; "int x;" is 6 bytes.
        assertEquals("已写入 /storage/emulated/0/Download/Nyral_work/分析.c (6 字节)",
                run("file_write", "{\"name\":\"分析 (2).c.txt\",\"content\":\"int x;\"}"));
    }

    @Test
    public void cachedExecOutputReadsBackBySliceAndGrep() throws Exception {
        StringBuilder out = new StringBuilder();
        // Exactly one line, 1234, carries the word needle, so the grep below must find one match.
        for (int i = 1; i <= 3000; i++) out.append("line ").append(i).append(i == 1234 ? " needle" : "").append('\n');
        String name = SshExecKt.cacheExecOutput(a, out.toString());
        String r = run("file_read", "{\"path\":\"nyral-exec://" + name + "\",\"offset\":1500,\"lines\":2}");
        assertTrue(r, r.contains("第 1500-1501 行") && r.contains("1500: line 1500\n1501: line 1501") && r.contains("下次 offset=1502"));
        r = run("file_read", "{\"path\":\"nyral-exec://" + name + "\",\"grep\":\"needle\",\"context\":0}");
        assertTrue(r, r.contains("命中 1 处") && r.contains("line 1234 needle"));
        r = run("file_read", "{\"path\":\"nyral-exec://gone.log\"}");
        assertTrue(r, r.contains("未找到缓存 nyral-exec://gone.log"));
    }
}

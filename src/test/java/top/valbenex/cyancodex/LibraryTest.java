/*
 * Checks paging, window resizing and searching of the command library against the local server's
 * 13 commands. It also checks that a load still running when 生成器 is opened does not fill the
 * generator's list.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.valbenex.cyancodex.Play.*;

import org.junit.jupiter.api.Test;

class LibraryTest {
    @Test
    void refreshTurnAndSearch() throws Exception {
        open();
        useServer();
        click("刷新");
        assertEquals("第 1 屏 · 共 13 条", settle());
        assertTrue(labels().contains("白天"));
        assertFalse(labels().contains("召唤闪电"));

        // click(..., false) presses the last ▶, the one on the action bar.
        click("▶", false);
        assertEquals("第 2 屏 · 共 13 条", settle());
        assertTrue(labels().contains("召唤闪电"));

        // 矮窗口只放得下 3 行：一屏取 3 条，第 2 屏从第 4 条起
        MC.screen.init(854, 200);
        click("刷新");
        assertEquals("第 2 屏 · 共 13 条", settle());
        assertTrue(labels().contains("生存模式"));

        type(0, "TP");
        click("搜索");
        assertEquals("第 1 屏 · 共 2 条 · 搜索：TP", settle());
        assertTrue(labels().containsAll(java.util.List.of("回到出生点", "传送到玩家")));

        // 加载中切到生成器：迟到的指令不进它的列表
        click("刷新");
        click("生成器");
        // Gives the pending request time to finish, then one tick lets any late result be applied.
        Thread.sleep(500);
        MC.tick();
        assertFalse(labels().contains("回到出生点"));
    }
}

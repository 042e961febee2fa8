/*
 * Checks the scroller generator. An 11-letter text yields 11 action-bar frames, the last shown
 * only after paging with ▶. The entered arguments are kept under lastArgs, and an empty text comes
 * back as the missing-field error.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.valbenex.cyancodex.Play.*;

import org.junit.jupiter.api.Test;

import top.valbenex.cyancodex.config.CyanConfig;

class GeneratorTest {
    /**
     * Frame i = 10 of abcdefghijk: substring(10) + substring(0, 10) rotates it to kabcdefghij.
     */
    private static final String LAST_FRAME = "title @a actionbar {\"text\":\"kabcdefghij\",\"color\":\"gold\"}";

    @Test
    void scrollerFillsTheListPagedLocallyAndSavesItsArguments() throws Exception {
        open();
        useServer();
        click("生成器");
        click("滚动字幕");
        type(0, "abcdefghijk");
        click("⚡ 生成 Java 版指令");
        assertEquals("已生成 11 条 Java 版指令（单击某行即复制）", settle());
        assertFalse(labels().contains(LAST_FRAME));
        click("▶", false);
        assertTrue(labels().contains(LAST_FRAME));
        assertTrue(CyanConfig.get().lastArgs.get("scroller").contains("\"text\":\"abcdefghijk\""));

        type(0, "");
        click("⚡ 生成 Java 版指令");
        assertEquals("缺少 text", settle());
    }
}

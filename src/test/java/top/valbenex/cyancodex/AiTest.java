/*
 * Exercises the AI tab against the local server through Play. Asking with an empty box only sets a
 * prompt. A reply's /say row runs while its # row is refused. A quick follow-up still gets its
 * reply. A reply that arrives while 收藏 is shown goes to the conversation, not to that tab's list.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.valbenex.cyancodex.Play.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class AiTest {
    @Test
    void answersRowsRunAndAQuickSecondQuestionIsRetried() throws Exception {
        open();
        useServer();
        click("AI 助手");
        click("问 AI");
        assertEquals("请先用一句话描述你要的指令", status());

        type(0, "hello");
        click("问 AI");
        assertEquals("AI 已回复（单击行即复制）", settle());
        click("/say hello");
        click("执行选中", false);
        // Rows reach the player's connection without their leading slash, so the row /say hello is
        // sent as say hello.
        assertEquals("say hello", MC.player.connection.commands.get(0));
        click("# 第 1 轮：hello");
        click("执行选中", false);
        assertEquals("这是注释行，不能执行", status());

        // 一秒内再问：服务器替身答「限流」，模组等一下重试一次
        type(0, "again");
        click("问 AI");
        assertEquals("AI 已回复（单击行即复制）", settle());
        assertTrue(labels().containsAll(List.of("你：again", "# 第 2 轮：again", "/say again")));

        // 回复未到时再问：不收，一问一答不乱；回复到时在别的页签不占它的列表，回来看到的是对话
        type(0, "one");
        click("问 AI");
        type(0, "two");
        click("问 AI");
        assertEquals("上一个问题还在等 AI 回复，请稍候", status());
        click("收藏");
        tickUntil(() -> status().startsWith("AI 已回复"));
        assertFalse(labels().contains("/say one"));
        click("AI 助手");
        assertTrue(labels().containsAll(List.of("你：one", "# 第 3 轮：one", "/say one")), labels().toString());
    }
}

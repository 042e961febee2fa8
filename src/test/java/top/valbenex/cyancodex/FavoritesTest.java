/*
 * Walks one library row through its whole use. Clicking it copies it to the clipboard and history,
 * and the action-bar 收藏 favourites it. The favourites tab lists it with a ▶ marker once it is
 * selected, and running it sends it without the slash. Toggling 收藏 again removes it.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.valbenex.cyancodex.Play.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import top.valbenex.cyancodex.config.CyanConfig;

class FavoritesTest {
    @Test
    void rowIsCopiedFavouritedRunFromFavouritesAndRemoved() throws Exception {
        open();
        useServer();
        // Favourites may remain from earlier tests that share the same config object, so the list
        // compared below must start empty.
        CyanConfig.get().favorites.clear();
        click("执行选中", false);
        assertEquals("先单击一条结果", status());

        click("刷新");
        settle();
        click("白天");
        assertEquals("/time set day", MC.keyboardHandler.getClipboard());
        assertEquals("/time set day", CyanConfig.get().history.get(0));
        click("收藏", false);
        assertEquals(List.of("/time set day"), CyanConfig.get().favorites);

        click("收藏");
        click("/time set day");
        assertTrue(labels().contains("▶ /time set day"));
        assertEquals("已复制：/time set day", status());
        click("执行选中", false);
        assertEquals(List.of("time set day"), MC.player.connection.commands);
        click("收藏", false);
        assertTrue(CyanConfig.get().favorites.isEmpty());
        assertFalse(labels().contains("▶ /time set day"));
    }
}

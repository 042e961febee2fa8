/*
 * Checks that CyanConfig.load keeps its defaults when cyancodex.json is malformed, and repairs a
 * saved file by stripping trailing slashes from apiBase and turning null lists and maps into empty
 * ones. It also checks that history and favourites keep their cap, order and de-duplication across
 * a save and reload.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import top.valbenex.cyancodex.config.CyanConfig;

class CyanConfigTest {
    /**
     * Writes raw text to the same cyancodex.json that CyanConfig.load reads, creating the config
     * directory first in case it does not exist yet.
     */
    private static void write(String json) throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("cyancodex.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void loadKeepsDefaultsOnBrokenFileAndMendsSavedOne() throws Exception {
        write("{ 坏掉的");
        CyanConfig.load();
        assertEquals("https://app.service.example", CyanConfig.get().apiBase);

        write("{\"apiBase\":\"http://127.0.0.1:9//\",\"apiKey\":\"cyx_a\",\"favorites\":null,\"history\":null,\"lastArgs\":null}");
        CyanConfig.load();
        CyanConfig c = CyanConfig.get();
        assertEquals("http://127.0.0.1:9", c.apiBase);
        assertTrue(c.hasKey());
        assertTrue(c.favorites.isEmpty() && c.history.isEmpty() && c.lastArgs.isEmpty());
    }

    @Test
    void historyAndFavoritesAreKeptAndSaved() {
        CyanConfig c = CyanConfig.get();
        // 105 entries go in newest first and the list is capped at 100, so /say 0 to /say 4 drop
        // off. Remembering /say 50 again moves it to the front instead of adding a copy, which
        // pushes /say 104 to index 1.
        for (int i = 0; i < 105; i++) c.remember("/say " + i);
        c.remember("/say 50");
        assertEquals(100, c.history.size());
        assertEquals(List.of("/say 50", "/say 104"), c.history.subList(0, 2));
        assertEquals(1, c.history.stream().filter("/say 50"::equals).count());
        assertFalse(c.history.contains("/say 4"));

        assertTrue(c.toggleFavorite("/time set day"));
        // Reloading shows that toggleFavorite wrote the file: both the favourite and the reordered
        // history come back from load().
        CyanConfig.load();
        assertEquals(List.of("/time set day"), CyanConfig.get().favorites);
        assertEquals("/say 50", CyanConfig.get().history.get(0));
        assertFalse(CyanConfig.get().toggleFavorite("/time set day"));
        assertTrue(CyanConfig.get().favorites.isEmpty());
    }
}

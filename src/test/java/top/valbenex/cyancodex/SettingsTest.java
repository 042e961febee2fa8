/*
 * Covers the 设置 form. A key not starting with cyx_ is rejected at once in a non-white status. A
 * valid pair is trimmed, saved to cyancodex.json and answered with today's quota. An address with
 * no listener ends in a non-white connection error.
 */
package top.valbenex.cyancodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.valbenex.cyancodex.Play.*;

import java.net.ServerSocket;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import top.valbenex.cyancodex.config.CyanConfig;

class SettingsTest {
    /**
     * Opaque white ARGB; these tests treat a white status line as success and any other colour as
     * an error.
     */
    private static final int WHITE = 0xFFFFFFFF;

    private static void saveAndTest(String api, String key) {
        click("设置");
        type(0, api);
        type(1, key);
        click("保存并测试");
    }

    @Test
    void keyWithoutCyxIsRefusedAtOnceAsAnError() throws Exception {
        open();
        saveAndTest("http://127.0.0.1:1", "abc");
        assertEquals("请填写 cyx_ 开头的 API 密钥", status());
        assertNotEquals(WHITE, statusLine().getColor());
    }

    @Test
    void saveAndTestSavesTheSettingsAndShowsTodaysQuota() throws Exception {
        open();
        useServer();
        String api = CyanConfig.get().apiBase;
        saveAndTest(api + "//", " cyx_demo ");
        assertEquals("测试中…", status());
        // 20 / 20 holds only while this key has made no generate or AI calls today, since the
        // shared server counts per day and key.
        assertEquals("今日剩余 20 / 20", settle());
        assertEquals(WHITE, statusLine().getColor());
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("cyancodex.json"));
        assertTrue(saved.contains("\"apiBase\": \"" + api + "\"") && saved.contains("\"apiKey\": \"cyx_demo\""), saved);
    }

    @Test
    void aServerThatCannotBeReachedIsShownAsAnError() throws Exception {
        open();
        int port;
        // Binds a free port and closes it again, so the saved address points at a port with
        // nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        saveAndTest("http://127.0.0.1:" + port, "cyx_demo");
        assertEquals("无法连接 CyanCodex 服务器，请检查网络或接口地址", settle());
        assertNotEquals(WHITE, statusLine().getColor());
    }
}

/*
 * Client-side screen with five tabs for finding Minecraft commands: a remote command library,
 * remote generators, an AI chat, local favorites and connection settings. Any chosen command can
 * be copied, run or favorited. Every state change rebuilds all widgets through init(), which lays
 * out the tab bar, the current tab's controls, one page of the list, the action bar and the status
 * line from the shared fields tab, lines, rawValues, selected, page and status. Network calls run
 * on CompletableFuture's default pool and pass their results back to the client thread through
 * Minecraft.execute. There they refill lines and rawValues and call init() again.
 */
package top.valbenex.cyancodex.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import top.valbenex.cyancodex.api.CyanApi;
import top.valbenex.cyancodex.config.CyanConfig;

/**
 * CyanCodex 主屏。
 * 五个页签：指令库 / 生成器 / AI 助手 / 收藏 / 设置。
 * 底部统一「动作条」：执行选中 / 收藏 / 翻屏 / 刷新。
 */
public class MainScreen extends Screen {

    // ---- 布局常量 ----
    private static final int ROW_H = 22;          // 列表行高
    /**
     * Fixed rows: the tab bar sits at y 26 and each tab's own controls at y 50; listTop() places
     * the list relative to EXTRA_Y.
     */
    private static final int TABS_Y = 26;
    private static final int CTRL_Y = 50;
    private static final int EXTRA_Y = 74;        // 生成器第二行控件

    /**
     * Constant order sets the left-to-right order of the tab buttons, and values().length sets
     * their width.
     */
    private enum Tab {
        LIBRARY("指令库"), GENERATOR("生成器"), AI("AI 助手"), FAVORITE("收藏"), SETTINGS("设置");
        final String label;
        Tab(String l) { label = l; }
    }

    // 生成器定义：api id、显示名、mode 循环选项、第一输入框标签、第二输入框标签（可空）
    private static final String[] GEN_IDS = {"scroller", "scoreboard", "enumerate", "music", "titleraw"};
    /**
     * GEN_IDS, GEN_NAMES, GEN_MODES, FIELD_A_LABEL and FIELD_B_LABEL are parallel arrays indexed
     * by genIndex, so entry i of each describes the same generator and all five must keep the same
     * length and order.
     */
    private static final String[] GEN_NAMES = {"滚动字幕", "T显/计分板", "穷举生成", "音乐生成器", "T显JSON"};
    /**
     * A pair of empty strings (the enumerate entry) hides the mode button and makes runGenerator
     * send an empty mode; every other pair is cycled by the mode button.
     */
    private static final String[][] GEN_MODES = {
            {"roll", "banner"}, {"sidebar", "tdisplay"}, {"", ""}, {"true", "false"}, {"title", "subtitle"}};
    private static final String[] FIELD_A_LABEL = {"字幕内容", "计分项ID", "指令模板", "音符序列", "显示文字"};
    /**
     * An empty label here means initGenerator creates no second input box for that generator.
     */
    private static final String[] FIELD_B_LABEL = {"", "显示名称", "候选物品", "乐器", ""};

    // ---- 状态 ----
    private Tab tab = Tab.LIBRARY;
    /**
     * Display text only, which may be truncated; actions never read this list.
     */
    private final List<String> lines = new ArrayList<>();   // 列表当前展示
    /**
     * Copy, run and favorite read from this list; an empty string marks a row that cannot be acted
     * on, such as an AI question.
     */
    private final List<String> rawValues = new ArrayList<>(); // 与 lines 下标对齐的真实指令
    /**
     * Absolute index into lines, not a row on the current page; -1 means nothing is selected.
     */
    private int selected = -1;
    /**
     * Starts at 1. On the library tab it is the server page to request; on other tabs it slices
     * lines locally.
     */
    private int page = 1;
    private int total = 0;
    /**
     * While true, initList hides the "no content" hint so an in-flight request does not look like
     * an empty result.
     */
    private boolean loading = false;
    private String status = "";
    private boolean statusError = false;
    /**
     * Last submitted search text; it survives widget rebuilds because initLibrary copies it back
     * into the new search box.
     */
    private String query = "";

    // 组件引用（tab 切换时重建用）
    private EditBox searchBox;
    private int genIndex = 0;
    /**
     * Index into GEN_MODES[genIndex]; reset to 0 whenever the generator changes.
     */
    private int genModeIndex = 0;
    private EditBox genFieldA;
    private EditBox genFieldB;
    private EditBox aiBox;
    private final List<String> aiMessages = new ArrayList<>(); // AI 对话记录（偶数下标 user / 奇数下标 assistant）
    private EditBox apiBox;
    private EditBox keyBox;
    /**
     * Kept so setStatus can update the text and colour at once, without waiting for the next
     * init().
     */
    private StringWidget statusWidget;

    public MainScreen() {
        super(Component.literal("CyanCodex 指令助手"));
    }

    // ===================================================================
    // 布局计算
    // ===================================================================
    /** 结果列表起始 y（随 tab 而变） */
    private int listTop() {
        // 生成器页面控件多，把列表往下顶
        return tab == Tab.GENERATOR ? EXTRA_Y + 68 : EXTRA_Y + 2;
    }

    /** 当前屏高能放下多少行结果（动态计算，最多 9 行） */
    private int visibleRows() {
        // The 38 px reserve covers the status line at height-42 and the action bar at height-26.
        // Example: height 240 on the library tab gives 240-76-38=126, and 126/22=5 rows; the
        // result is clamped to 2..9.
        int avail = height - listTop() - 38; // 留底部动作条 + 状态
        return Math.max(2, Math.min(9, avail / ROW_H));
    }

    // ===================================================================
    // init：每次切 tab 都会被重新调用，重建全部小部件
    // ===================================================================
    @Override
    protected void init() {
        // init() runs again after every change, so the old widgets must be removed first or each
        // rebuild would stack duplicate buttons.
        clearWidgets();
        // 标题
        addRenderableWidget(new StringWidget(10, 8, 240, 12,
                Component.literal("CyanCodex 指令助手 · Java 版 26.2"),
                this.font));

        // ---- 页签栏 ----
        int tabW = Math.max(52, (width - 20) / Tab.values().length - 4);
        int x = 10;
        // Tab width splits the screen evenly with a 52 px floor; for example, width 400 gives
        // 380/5-4=72 px per tab.
        for (Tab t : Tab.values()) {
            addRenderableWidget(Button.builder(Component.literal(t.label), b -> {
                tab = t;
                selected = -1;
                page = 1;
                // Clearing here keeps the old tab's rows and status from showing on the new tab.
                lines.clear(); rawValues.clear(); setStatus("", false); // 不带上一个页签的列表和状态
                // Called before init() because rebuildAiView only fills lines when tab is already
                // AI; this restores the kept conversation after a tab switch.
                if (t == Tab.AI) rebuildAiView();
                init();
                // loadCommands and showFavorites each call init() again once their rows are ready.
                if (t == Tab.LIBRARY) loadCommands();
                if (t == Tab.FAVORITE) showFavorites();
            }).bounds(x, TABS_Y, tabW, 20).build());
            x += tabW + 4;
        }

        // ---- 各页附加控件 ----
        switch (tab) {
            // FAVORITE has no extra controls, only the list and action bar added below.
            case LIBRARY -> initLibrary();
            case GENERATOR -> initGenerator();
            case AI -> initAi();
            case SETTINGS -> initSettings();
        }

        // ---- 列表 + 动作条（设置页无列表） ----
        if (tab != Tab.SETTINGS) {
            initList();
            initActionBar();
        }
        initStatus();
    }

    private void initLibrary() {
        int bw = 58;
        // The search box takes whatever is left after two 58 px buttons and gaps; for example,
        // width 400 gives 400-20-116-8=256 px.
        searchBox = new EditBox(this.font, 10, CTRL_Y, Math.max(60, width - 20 - bw * 2 - 8), 20,
                Component.literal("搜索指令"));
        searchBox.setMaxLength(64);
        searchBox.setValue(query);
        addRenderableWidget(searchBox);
        addRenderableWidget(Button.builder(Component.literal("搜索"), b -> {
            query = searchBox.getValue();
            // A new search starts again from the first server page.
            page = 1;
            loadCommands();
        }).bounds(width - 10 - bw * 2 - 4, CTRL_Y, bw, 20).build());
        // Refresh reloads the same page and the same submitted query.
        addRenderableWidget(Button.builder(Component.literal("刷新"), b -> loadCommands())
                .bounds(width - 10 - bw, CTRL_Y, bw, 20).build());
    }

    private void initGenerator() {
        // 第一行：生成器类型按钮
        int bw = Math.max(48, (width - 20) / GEN_IDS.length - 4);
        int x = 10;
        for (int i = 0; i < GEN_IDS.length; i++) {
            // Copies the loop index into a final local so each button's lambda keeps its own
            // generator index.
            int idx = i;
            addRenderableWidget(Button.builder(Component.literal(GEN_NAMES[i]), b -> {
                // Switching generators resets the mode and drops the previous generator's results
                // and selection.
                genIndex = idx;
                genModeIndex = 0;
                lines.clear();
                rawValues.clear();
                selected = -1;
                init();
            }).bounds(x, CTRL_Y, bw, 20).build());
            x += bw + 4;
        }
        // 第二行：输入框
        genFieldA = new EditBox(this.font, 10, EXTRA_Y, width - 20, 18, Component.literal(FIELD_A_LABEL[genIndex]));
        genFieldA.setMaxLength(400);
        // The box is recreated on each rebuild and filled with the generator's default text.
        genFieldA.setValue(defaultFieldA());
        addRenderableWidget(genFieldA);
        int y2 = EXTRA_Y + 22;
        if (!FIELD_B_LABEL[genIndex].isEmpty()) {
            // Leaves 130 px on the right for the 108 px mode button at width-118.
            genFieldB = new EditBox(this.font, 10, y2, Math.max(80, width - 130), 18, Component.literal(FIELD_B_LABEL[genIndex]));
            genFieldB.setMaxLength(200);
            genFieldB.setValue(defaultFieldB());
            addRenderableWidget(genFieldB);
        }
        if (!GEN_MODES[genIndex][0].isEmpty()) {
            addRenderableWidget(Button.builder(modeLabel(), b -> {
                // Cycles through the mode pair, 0 → 1 → 0; the label is updated in place with no
                // full rebuild.
                genModeIndex = (genModeIndex + 1) % GEN_MODES[genIndex].length;
                b.setMessage(modeLabel());
            }).bounds(width - 118, y2, 108, 18).build());
        }
        // 第三行：生成按钮
        addRenderableWidget(Button.builder(Component.literal("⚡ 生成 Java 版指令"), b -> runGenerator())
                .bounds(10, y2 + 22, width - 20, 20).build());
    }

    /**
     * Maps API mode ids to the Chinese button text; an unknown id is shown as-is.
     */
    private Component modeLabel() {
        String m = GEN_MODES[genIndex][genModeIndex];
        String s = switch (m) {
            case "roll" -> "轮播";
            case "banner" -> "横幅";
            case "sidebar" -> "侧边栏";
            case "tdisplay" -> "T显";
            case "true" -> "循环";
            case "false" -> "不循环";
            case "title" -> "标题";
            case "subtitle" -> "副标题";
            default -> m;
        };
        return Component.literal("模式：" + s);
    }

    private String defaultFieldA() {
        return switch (GEN_IDS[genIndex]) {
            case "scroller" -> "欢迎来到示例小镇 服务器长期开放";
            case "scoreboard" -> "money";
            case "enumerate" -> "give @p minecraft:{item} {n}";
            case "music" -> "0,2,4,7,12";
            default -> "欢迎来到服务器";
        };
    }

    private String defaultFieldB() {
        return switch (GEN_IDS[genIndex]) {
            case "scoreboard" -> "金币";
            case "enumerate" -> "apple,bread,diamond";
            case "music" -> "harp";
            default -> "";
        };
    }

    private void initAi() {
        aiBox = new EditBox(this.font, 10, CTRL_Y, Math.max(80, width - 20 - 92), 20,
                Component.literal("用一句话描述你要的指令"));
        aiBox.setMaxLength(400);
        addRenderableWidget(aiBox);
        addRenderableWidget(Button.builder(Component.literal("问 AI"), b -> askAi())
                .bounds(width - 10 - 86, CTRL_Y, 86, 20).build());
    }

    private void initSettings() {
        apiBox = new EditBox(this.font, 10, CTRL_Y + 12, width - 20, 20, Component.literal("接口地址"));
        apiBox.setMaxLength(200);
        apiBox.setValue(CyanConfig.get().apiBase);
        addRenderableWidget(apiBox);

        keyBox = new EditBox(this.font, 10, CTRL_Y + 56, width - 20, 20, Component.literal("API 密钥"));
        keyBox.setMaxLength(200);
        keyBox.setValue(CyanConfig.get().apiKey);
        addRenderableWidget(keyBox);

        // 标签
        addRenderableWidget(new StringWidget(10, CTRL_Y + 2, 200, 12, Component.literal("接口地址"), this.font));
        addRenderableWidget(new StringWidget(10, CTRL_Y + 46, 400, 12,
                Component.literal("API 密钥（开发者平台 → API 密钥，cyx_ 开头）"), this.font));

        addRenderableWidget(Button.builder(Component.literal("保存并测试"), b -> {
            // The base URL is trimmed and all trailing slashes are removed, so a value ending in
            // "//" loses both.
            CyanConfig.get().apiBase = apiBox.getValue().trim().replaceAll("/+$", "");
            CyanConfig.get().apiKey = keyBox.getValue().trim();
            // Saved before testKey() because the test reads the key back from CyanConfig, not from
            // the boxes.
            CyanConfig.save();
            testKey();
        }).bounds(10, CTRL_Y + 86, 110, 20).build());

        addRenderableWidget(Button.builder(Component.literal("配置：config/cyancodex.json"), b -> {
            // Only shows the config path in the status line; nothing is opened.
            setStatus("配置路径：" + ".minecraft/config/cyancodex.json", false);
        }).bounds(126, CTRL_Y + 86, 220, 20).build());
    }

    private void initList() {
        int top = listTop();
        int rows = visibleRows();
        // 指令库按页取数据；其他页本地分页
        int start = (tab == Tab.LIBRARY) ? 0 : Math.max(0, (page - 1) * rows);
        // Clamped so a short last page draws only the rows that exist.
        int end = Math.min(lines.size(), start + rows);
        for (int i = start; i < end; i++) {
            final int idx = i;
            String shown = lines.get(i);
            if (shown.length() > 70) shown = shown.substring(0, 70) + "…";
            // The ▶ marker is on the row whose absolute index equals selected.
            addRenderableWidget(Button.builder(Component.literal((i == selected ? "▶ " : "") + shown), b -> {
                selected = idx;
                // Copies before the rebuild so the new status line shows the copy result.
                copySelected(); // 选中即复制
                init();
            }).bounds(10, top + (i - start) * ROW_H, width - 20, 20).build());
        }
        // Shown only for an idle, empty list, not while a library request is pending.
        if (lines.isEmpty() && !loading) {
            addRenderableWidget(new StringWidget(12, top + 4, 400, 12,
                    Component.literal("（没有内容：换个页签，或在设置里填 API 密钥后点刷新）"), this.font));
        }
    }

    private void initActionBar() {
        int by = height - 26;     // 动作条固定在底部
        int gap = 4;
        // Five equal buttons with four 4 px gaps; for example, width 400 gives (380-16)/5=72 px
        // each, with a 40 px floor.
        int bw = Math.max(40, (width - 20 - gap * 4) / 5);
        int x = 10;
        addRenderableWidget(Button.builder(Component.literal("执行选中"), b -> runSelected())
                .bounds(x, by, bw, 20).build());
        x += bw + gap;
        addRenderableWidget(Button.builder(Component.literal("收藏"), b -> favoriteSelected())
                .bounds(x, by, bw, 20).build());
        x += bw + gap;
        addRenderableWidget(Button.builder(Component.literal("◀"), b -> turnPage(-1)).bounds(x, by, bw, 20).build());
        x += bw + gap;
        addRenderableWidget(Button.builder(Component.literal("▶"), b -> turnPage(1)).bounds(x, by, bw, 20).build());
        x += bw + gap;
        addRenderableWidget(Button.builder(Component.literal("刷新"), b -> {
            // Refresh refetches the library, reloads favorites from config, or on other tabs just
            // rebuilds the widgets.
            if (tab == Tab.LIBRARY) loadCommands();
            else if (tab == Tab.FAVORITE) showFavorites();
            else init();
        }).bounds(x, by, bw, 20).build());
    }

    private void initStatus() {
        // 状态条
        statusWidget = new StringWidget(10, height - 42, width - 20, 12,
                Component.literal(status.isEmpty() ? "按 K 打开/关闭；单击列表项即复制指令" : status), this.font);
        statusWidget.setColor(statusError ? 0xFFFF5555 : 0xFFFFFFFF); // 错误为红色
        addRenderableWidget(statusWidget);
    }

    // ===================================================================
    // 行为
    // ===================================================================
    private void turnPage(int delta) {
        // Page never drops below 1; the library refetches, while local tabs just re-slice lines in
        // init().
        page = Math.max(1, page + delta);
        selected = -1;
        if (tab == Tab.LIBRARY) loadCommands();
        else init();
    }

    // ---------- 生成器 ----------
    private void runGenerator() {
        String type = GEN_IDS[genIndex];
        // Either box may be null, for example when the generator has no second field, so empty
        // strings stand in.
        String a = genFieldA == null ? "" : genFieldA.getValue().trim();
        String b = genFieldB == null ? "" : genFieldB.getValue().trim();
        // Generators without modes (an empty first entry) always send an empty mode, whatever
        // genModeIndex holds.
        String mode = GEN_MODES[genIndex][0].isEmpty() ? "" : GEN_MODES[genIndex][genModeIndex];

        JsonObject args = new JsonObject();
        switch (type) {
            case "scroller" -> {
                args.addProperty("text", a);
                args.addProperty("mode", mode.isEmpty() ? "roll" : mode);
                args.addProperty("color", "gold");
            }
            case "scoreboard" -> {
                // An empty objective falls back to "sb", and the same fallback is reused for the
                // tdisplay line below.
                args.addProperty("objective", a.isEmpty() ? "sb" : a);
                args.addProperty("displayName", b.isEmpty() ? "分数" : b);
                args.addProperty("mode", mode.isEmpty() ? "sidebar" : mode);
                args.addProperty("slot", "sidebar");
                args.addProperty("tpos", "title");
                if ("tdisplay".equals(mode)) {
                    JsonArray tl = new JsonArray();
                    JsonObject line = new JsonObject();
                    line.addProperty("prefix", "");
                    line.addProperty("objective", a.isEmpty() ? "sb" : a);
                    line.addProperty("suffix", "");
                    tl.add(line);
                    args.add("tlines", tl);
                } else {
                    JsonArray entries = new JsonArray();
                    // Sidebar mode sends two fixed sample players and scores as the board entries.
                    String[] names = {"Steve", "Alex"};
                    int[] values = {1280, 960};
                    for (int i = 0; i < names.length; i++) {
                        JsonObject e = new JsonObject();
                        e.addProperty("player", names[i]);
                        e.addProperty("value", values[i]);
                        entries.add(e);
                    }
                    args.add("entries", entries);
                }
            }
            case "enumerate" -> {
                args.addProperty("template", a);
                JsonObject vars = new JsonObject();
                JsonArray items = new JsonArray();
                for (String s : splitCsv(b.isEmpty() ? "apple,bread,diamond" : b)) items.add(s);
                JsonArray counts = new JsonArray();
                // Counts are fixed at 1, 8 and 64, so each item gets three combinations; maxCount
                // caps the expansion at 60.
                for (String s : new String[]{"1", "8", "64"}) counts.add(s);
                vars.add("item", items);
                vars.add("n", counts);
                args.add("variables", vars);
                args.addProperty("maxCount", 60);
            }
            case "music" -> {
                JsonArray events = new JsonArray();
                int tick = 0;
                // Tokens that are not integers are skipped without advancing the tick. "0,2,x,7"
                // yields ticks 0, 2 and 4, and a note of 30 is clamped to 24.
                for (String s : splitCsv(a)) {
                    int note;
                    try { note = Integer.parseInt(s.trim()); } catch (Exception e) { continue; }
                    JsonObject e = new JsonObject();
                    e.addProperty("tick", tick);
                    e.addProperty("instrument", b.isEmpty() ? "harp" : b);
                    e.addProperty("note", Math.max(0, Math.min(24, note)));
                    events.add(e);
                    tick += 2; // 每 2 tick 弹一个（0.1 秒一拍）
                }
                args.add("events", events);
                // Loop is true for any mode other than the string "false".
                args.addProperty("loop", !"false".equals(mode));
                args.addProperty("tempo", 10);
            }
            // Sends one text segment with the first field, followed by a "@p" selector segment, to
            // all players.
            default -> { // titleraw / 其它走通用 segments
                args.addProperty("target", "@a");
                args.addProperty("pos", mode.isEmpty() ? "title" : mode);
                JsonArray segs = new JsonArray();
                JsonObject text = new JsonObject();
                text.addProperty("kind", "text");
                text.addProperty("text", a);
                segs.add(text);
                JsonObject sel = new JsonObject();
                sel.addProperty("kind", "selector");
                sel.addProperty("selector", "@p");
                segs.add(sel);
                args.add("segments", segs);
            }
        }

        // Status and rebuild happen before the request so the "generating" text shows at once.
        setStatus("生成中…", false);
        init();
        // The exact arguments sent are stored per generator id in the config and saved.
        CyanConfig.get().lastArgs.put(type, args.toString());
        CyanConfig.save();
        CompletableFuture.supplyAsync(() -> CyanApi.generate(type, args, "java"))
                .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                    // Checked on the client thread; a reply for a tab the user has left is
                    // dropped.
                    if (tab != Tab.GENERATOR) return; // 已切到别的页签：迟到的结果不覆盖它的列表
                    lines.clear(); rawValues.clear(); selected = -1; page = 1;
                    if (!r.ok) setStatus(r.error, true);
                    else if (r.data != null) {
                        // Generated commands go into both lists unchanged, so display and raw
                        // values match one to one.
                        lines.addAll(r.data.commands);
                        rawValues.addAll(r.data.commands);
                        setStatus("已生成 " + lines.size() + " 条 Java 版指令（单击某行即复制）", false);
                    }
                    init();
                }));
    }

    /**
     * Splits on ASCII commas, full-width commas and whitespace in any run. "apple， bread  diamond"
     * gives three items, and the empty token from a leading separator is dropped.
     */
    private static List<String> splitCsv(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split("[,，\\s]+")) {
            String t = p.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    // ---------- 指令库 ----------
    private void loadCommands() {
        // Set before init() so the list shows no empty-content hint while the request runs.
        loading = true;
        setStatus("加载中…", false);
        init();
        // Page, query and size are captured now so the request and its status line use the values
        // at click time, even if the fields change meanwhile.
        final int p = page;
        final String q = query;
        final int size = visibleRows(); // 一屏取能放下的行数
        CompletableFuture.supplyAsync(() -> CyanApi.commands(q, p, size))
                .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                    // Cleared before the tab check so loading never stays stuck after the user has
                    // switched away.
                    loading = false;
                    if (tab != Tab.LIBRARY) return; // 已切到别的页签：迟到的结果不覆盖它的列表
                    lines.clear(); rawValues.clear(); selected = -1;
                    if (!r.ok) setStatus(r.error, true);
                    else if (r.data != null) {
                        total = r.data.total;
                        for (CyanApi.CommandItem c : r.data.list) {
                            String title = c.displayTitle();
                            // Titles are cut to 44 characters for display; rawValues keeps the
                            // full command.
                            if (title.length() > 44) title = title.substring(0, 44) + "…";
                            lines.add(title);
                            rawValues.add(c.command);
                        }
                        setStatus("第 " + p + " 屏 · 共 " + total + " 条"
                                + (q.isBlank() ? "" : " · 搜索：" + q), false);
                    }
                    init();
                }));
    }

    private void showFavorites() {
        lines.clear(); rawValues.clear();
        for (String cmd : CyanConfig.get().favorites) {
            // Only the display text is cut to 50 characters; the full command goes to rawValues.
            lines.add(cmd.length() > 50 ? cmd.substring(0, 50) + "…" : cmd);
            rawValues.add(cmd);
        }
        selected = -1;
        setStatus("收藏 " + lines.size() + " 条（◀ ▶ 翻屏）", false);
        init();
    }

    // ---------- AI ----------
    private void askAi() {
        String q = aiBox == null ? "" : aiBox.getValue().trim();
        if (q.isEmpty()) {
            setStatus("请先用一句话描述你要的指令", true);
            init();
            return;
        }
        // An odd message count means the last question has no answer yet; a second one would break
        // the user/assistant alternation.
        if (aiMessages.size() % 2 == 1) { setStatus("上一个问题还在等 AI 回复，请稍候", true); return; }
        aiMessages.add(q);
        aiBox.setValue("");
        // The question shows in the list right away, before any reply arrives.
        rebuildAiView();
        setStatus("AI 思考中…（上游限流会自动重试一次）", false);
        init();

        // The request is a fixed instruction message followed by the whole history, with roles
        // taken from index parity.
        JsonArray msgs = new JsonArray();
        JsonObject sys = new JsonObject();
        sys.addProperty("role", "user");
        sys.addProperty("content", "你是《我的世界》Java 版指令专家。只输出可直接使用的 Java 版指令（1.21+ 语法），"
                + "多条指令每行一条；必要时可在指令后用一行以 # 开头的注释说明参数。不要输出多余解释。");
        msgs.add(sys);
        for (int k = 0; k < aiMessages.size(); k++) {
            JsonObject m = new JsonObject();
            m.addProperty("role", (k % 2 == 0) ? "user" : "assistant");
            m.addProperty("content", aiMessages.get(k));
            msgs.add(m);
        }
        CompletableFuture.supplyAsync(() -> {
            CyanApi.Result<String> r = CyanApi.aiChat(msgs);
            // On an error whose text contains the rate-limit marker, waits 1.5 s on the pool
            // thread and tries once more; an interrupt just skips the wait.
            if (!r.ok && r.error != null && r.error.contains("限流")) {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                r = CyanApi.aiChat(msgs);
            }
            return r;
        }).thenAccept(r -> Minecraft.getInstance().execute(() -> {
            if (!r.ok) {
                // 撤回未得到回复的提问，保持一问一答交替
                if (aiMessages.size() % 2 == 1) {
                    aiMessages.remove(aiMessages.size() - 1);
                    rebuildAiView();
                }
                setStatus(r.error, true);
            } else {
                // A null reply is stored as an empty string so the pair still counts as answered.
                aiMessages.add(r.data == null ? "" : r.data);
                rebuildAiView();
                setStatus("AI 已回复（单击行即复制）", false);
            }
            init();
        }));
    }

    /** 把对话规整进 lines/rawValues（回复按行拆开，便于逐条执行） */
    private void rebuildAiView() {
        if (tab != Tab.AI) return; // 回复到时已切到别的页签：对话照记，不覆盖它的列表
        lines.clear(); rawValues.clear();
        for (int i = 0; i < aiMessages.size(); i++) {
            String m = aiMessages.get(i);
            if (i % 2 == 0) { // 问
                lines.add("你：" + shorten(m));
                // Question rows get an empty raw value, so selectedValue() treats them as not
                // actionable.
                rawValues.add("");
            } else { // 答：每行作为一条可复制项
                // Each non-blank reply line becomes its own row, so each command can be picked,
                // run or favorited alone.
                for (String one : m.split("\n")) {
                    if (one.isBlank()) continue;
                    lines.add(shorten(one));
                    rawValues.add(one.trim());
                }
            }
        }
        selected = -1;
    }

    /**
     * Newlines become spaces first, then the text is cut to 70 characters plus an ellipsis.
     */
    private static String shorten(String s) {
        String t = s.replace("\n", " ").trim();
        return t.length() > 70 ? t.substring(0, 70) + "…" : t;
    }

    private void testKey() {
        // The early return skips init(); setStatus still updates the status line at once through
        // statusWidget.
        if (!CyanConfig.get().hasKey()) { setStatus("请填写 cyx_ 开头的 API 密钥", true); return; }
        setStatus("测试中…", false);
        CompletableFuture.supplyAsync(CyanApi::keyQuota)
                .thenAccept(r -> Minecraft.getInstance().execute(() -> {
                    // On success the quota text from the server is shown; otherwise the error is
                    // shown in red.
                    setStatus(r.ok ? r.data : r.error, !r.ok);
                    init();
                }));
    }

    // ---------- 动作条 ----------
    /** 选中行的真实指令（未选中/空行返回 null） */
    private String selectedValue() {
        // The bounds check covers a stale selected value after the lists have been rebuilt with
        // fewer rows.
        if (selected < 0 || selected >= rawValues.size()) return null;
        String v = rawValues.get(selected);
        return v == null || v.isBlank() ? null : v;
    }

    private void copySelected() {
        String v = selectedValue();
        if (v == null) { setStatus("先单击一条结果", true); return; }
        Minecraft.getInstance().keyboardHandler.setClipboard(v);
        // Both copying and running pass the command to remember() on the config.
        CyanConfig.get().remember(v);
        setStatus("已复制：" + shorten(v), false);
    }

    private void runSelected() {
        String v = selectedValue();
        if (v == null) { setStatus("先单击一条结果", true); init(); return; }
        // Rows starting with "#" are the comment lines the AI prompt allows, so they are refused
        // here.
        if (v.startsWith("#")) { setStatus("这是注释行，不能执行", true); init(); return; }
        Minecraft mc = Minecraft.getInstance();
        // With no player, such as outside a world, nothing is sent and no status is set.
        if (mc.player == null) return;
        // The leading slash is dropped before sending; "/time set day" is sent as "time set day".
        String cmd = v.startsWith("/") ? v.substring(1) : v;
        try {
            mc.player.connection.sendCommand(cmd);
            CyanConfig.get().remember(v);
            setStatus("已执行（需要 OP 权限）", false);
        } catch (Exception e) {
            setStatus("执行失败：" + e.getMessage(), true);
        }
        init();
    }

    private void favoriteSelected() {
        String v = selectedValue();
        if (v == null) { setStatus("先单击一条结果", true); init(); return; }
        // toggleFavorite reports true when the command was added and false when it was removed.
        boolean added = CyanConfig.get().toggleFavorite(v);
        setStatus(added ? "已加入收藏" : "已取消收藏", false);
        // On the favorites tab the list is reloaded so a removed entry vanishes and the selection
        // resets.
        if (tab == Tab.FAVORITE) showFavorites();
        init();
    }

    private void setStatus(String msg, boolean error) {
        // A null message is stored as an empty string, so initStatus shows the default hint.
        status = msg == null ? "" : msg;
        statusError = error;
        // statusWidget is null before the first init(); the stored status is then applied when
        // initStatus runs.
        if (statusWidget != null) { // 状态条立即跟上
            statusWidget.setMessage(Component.literal(status));
            statusWidget.setColor(error ? 0xFFFF5555 : 0xFFFFFFFF);
        }
    }

    /**
     * Returning false keeps a single-player game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(null);
    }
}

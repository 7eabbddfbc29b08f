/*
 * Lists the shincolle config files and lets the player view and edit one value at a time. With no
 * config the screen lists files, sorted client, common, then others, each by file name. Picking a
 * file opens a second instance of this screen with that config, which lists its entries. Picking
 * an entry opens ValueScreen, which parses the draft on every edit and saves it. A server config
 * is saved on the integrated server thread and then broadcast. On success the editor writes the
 * parent's status and returns to it. accept applies server configs synced from a remote server.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.config.ConfigEditorModel;
import com.brirera.shincolle.config.ShinColleConfigs;
import com.brirera.shincolle.network.ServerConfigSyncMessage;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/** List UI for all shincolle configs. */
public final class ShinColleConfigScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Screen parent;
    private final ModConfig config;
    /**
     * Buttons shown for the current page; refreshRows removes all of them from the screen and
     * rebuilds them.
     */
    private final List<Button> rows = new ArrayList<>();

    /**
     * files is set only in list mode (config == null) and entries only in file mode; refreshRows
     * reads whichever matches the mode.
     */
    private List<ModConfig> files;
    private List<ConfigEditorModel.Entry> entries;
    private EditBox search;
    private Button previous;
    private Button next;
    private String query = "";
    /**
     * page is zero-based and clamped into 0..pages-1; pages is never below 1.
     */
    private int page, pages, left, bodyWidth;
    /**
     * Set by ValueScreen after a successful save; while non-null it replaces the scope caption.
     */
    private Component status;

    public ShinColleConfigScreen(Screen parent) {
        this(parent, null);
    }

    private ShinColleConfigScreen(Screen parent, ModConfig config) {
        // The file list uses the generic title, and a file screen uses that file's title.
        super(config == null ? text("title") : fileTitle(config));
        this.parent = parent;
        this.config = config;
    }

    /**
     * Every key is prefixed, so text("back") looks up config.shincolle.back.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("config.shincolle." + key, args);
    }

    private static Component fileTitle(ModConfig config) {
        String key = "config.shincolle.file." + config.getFileName();
        // Falls back to the raw file name when no translation exists.
        return I18n.exists(key)
            ? Component.translatable(key)
            : Component.literal(config.getFileName());
    }

    /**
     * Lookup order is our own value key, then the spec's translation key, then a name built from
     * the path. For example, general.maxShipCount becomes "general max Ship Count".
     */
    private static Component entryTitle(ConfigEditorModel.Entry entry) {
        String key = "config.shincolle.value." + entry.path();
        if (I18n.exists(key)) return Component.translatable(key);
        String translation = entry.metadata().getTranslationKey();
        if (translation != null && I18n.exists(translation)) return Component.translatable(translation);
        return Component.literal(entry.path()
            .replaceAll("([a-z])([A-Z])", "$1 $2")
            .replace('.', ' '));
    }

    private boolean localWorld() {
        // True only while a level is loaded and this client hosts the integrated server.
        return minecraft.level != null && minecraft.getSingleplayerServer() != null;
    }

    private boolean hasFile() {
        try {
            // Returns false instead of throwing when getFullPath raises IllegalStateException.
            return config.getFullPath() != null;
        } catch (IllegalStateException noFileYet) {
            // No config file has been assigned yet.
            return false;
        }
    }

    /**
     * Only called in file mode, since it dereferences config.
     */
    private boolean editable() {
        return ConfigEditorModel.canEdit(config.getType(),
            ((ModConfigSpec) config.getSpec()).isLoaded(), hasFile(), localWorld());
    }

    private Component scope() {
        if (config == null) return text("choose");
        if (config.getType() != ModConfig.Type.SERVER) return text("scope.local");
        // A server config that cannot be edited shows "remote" when connected to another server,
        // and otherwise asks the player to open a world.
        return text(editable() ? "scope.world"
            : !localWorld() && minecraft.level != null ? "scope.remote" : "scope.open_world");
    }

    @Override
    protected void init() {
        // The body is at most 620 wide, with 16 pixels kept on each side, and is centred. For a
        // width of 400, bodyWidth is 368 and left is 16.
        bodyWidth = Math.min(620, width - 32);
        left = (width - bodyWidth) / 2;

        if (config == null) {
            // Only shincolle configs backed by ModConfigSpec are listed, because later code casts
            // getSpec() to that type.
            files = ShinColleConfigs.all().stream()
                .filter(c -> "shincolle".equals(c.getModId())
                    && c.getSpec() instanceof ModConfigSpec)
                .sorted(Comparator
                    .comparingInt((ModConfig c) -> c.getType() == ModConfig.Type.CLIENT ? 0
                        : c.getType() == ModConfig.Type.COMMON ? 1 : 2)
                    .thenComparing(ModConfig::getFileName))
                .toList();
        } else {
            entries = ConfigEditorModel.entries((ModConfigSpec) config.getSpec());
        }

        search = new EditBox(font, left, 60, bodyWidth, 20, text("search"));
        search.setMaxLength(128);
        search.setHint(text("search"));
        // query lives in a field, so re-running init after a resize keeps the search text and the
        // filtered rows.
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            // Each new query starts again at the first page.
            page = 0;
            refreshRows();
        });
        addRenderableWidget(search);

        previous = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            // The buttons only step page; refreshRows clamps it and updates which buttons are
            // active.
            page--;
            refreshRows();
        }).bounds(left, height - 56, 40, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            page++;
            refreshRows();
        }).bounds(left + bodyWidth - 40, height - 56, 40, 20).build());
        addRenderableWidget(Button.builder(text("back"), b -> onClose())
            .bounds(width / 2 - 75, height - 28, 150, 20).build());
        // init must create previous and next before this call, because refreshRows writes to both.
        refreshRows();
    }

    private boolean matches(String text) {
        // Matching is a case-insensitive substring test, so an empty query matches every row.
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private void refreshRows() {
        // The old row widgets must leave the screen first, or each refresh would stack new buttons
        // over them.
        rows.forEach(this::removeWidget);
        rows.clear();
        // Sets rows per page from the space between the first row at y 88 and the bottom controls,
        // at 24 pixels per row and at least one. For a height of 340, (340 - 148) / 24 = 8.
        int count = Math.max(1, (height - 148) / 24);
        List<ModConfig> filteredFiles = config == null
            ? files.stream().filter(c -> matches(fileTitle(c).getString() + " " + c.getFileName())).toList()
            : List.of();
        List<ConfigEditorModel.Entry> filteredEntries = config == null
            ? List.of()
            : entries.stream().filter(e -> matches(
                entryTitle(e).getString() + " " + e.path() + " "
                    + e.metadata().getComment())).toList();
        int total = config == null ? filteredFiles.size() : filteredEntries.size();
        // This is ceiling division: 17 matches at 8 per page give 3 pages, and 0 matches still
        // give 1.
        pages = Math.max(1, (total + count - 1) / count);
        // Pulls page back into range when a narrower filter removes the page being viewed.
        page = Math.max(0, Math.min(page, pages - 1));
        previous.active = page > 0;
        next.active = page < pages - 1;

        // Only the slice for the current page is built, and i % count picks the slot. With count 8
        // on page 1, i runs 8..15 and the first row sits at y 88.
        for (int i = page * count; i < Math.min(total, (page + 1) * count); i++) {
            Button row;
            if (config == null) {
                ModConfig selected = filteredFiles.get(i);
                Component label = fileTitle(selected).copy()
                    .append(" — ")
                    .append(text(selected.getType() == ModConfig.Type.SERVER ? "world" : "local"));
                row = Button
                    .builder(fit(label, bodyWidth - 12),
                        b -> minecraft.setScreen(new ShinColleConfigScreen(this, selected)))
                    .bounds(left, 88 + i % count * 24, bodyWidth, 20).build();
                row.setTooltip(Tooltip.create(label.copy()
                    .append("\n" + selected.getFileName())));
            } else {
                ConfigEditorModel.Entry entry = filteredEntries.get(i);
                // Line breaks and runs of spaces in the formatted value are folded into single
                // spaces so the value fits a one-line button.
                String value = ConfigEditorModel.format(entry.current((ModConfigSpec) config.getSpec()))
                    .replaceAll("\\s+", " ");
                Component label = entryTitle(entry).copy().append(": " + value);
                row = Button
                    .builder(fit(label, bodyWidth - 12),
                        b -> minecraft.setScreen(new ValueScreen(this, entry)))
                    .bounds(left, 88 + i % count * 24, bodyWidth, 20).build();
                String comment = entry.metadata().getComment();
                // The tooltip shows the whole label, the path, the comment when one exists, and
                // the value cut to 160 characters.
                row.setTooltip(Tooltip.create(entryTitle(entry).copy()
                    .append("\n" + entry.path())
                    .append(comment == null ? "" : "\n" + comment)
                    .append("\n" + abbreviate(value, 160))));
            }
            rows.add(addRenderableWidget(row));
        }
    }

    /**
     * Returns the label unchanged when it fits. Otherwise it returns a plain-text copy cut so the
     * text plus the ellipsis stays within maxWidth, and the copy loses the label's styling.
     */
    private Component fit(Component label, int maxWidth) {
        String full = label.getString();
        return font.width(full) <= maxWidth
            ? label
            : Component.literal(font.plainSubstrByWidth(full, maxWidth - font.width("…")) + "…");
    }

    private static String abbreviate(String value, int length) {
        // The result can be one character longer than length, because the ellipsis is added after
        // the cut.
        return value.length() <= length ? value : value.substring(0, length) + "…";
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        ShipTextFit.draw(graphics, font, "config", fit(title, width - 24), width / 2, 18,
            width - 24, 0xffffff, true, ShipTextFit.Align.CENTER);
        // A status set after a save overrides the scope line.
        Component caption = status == null ? scope() : status;
        ShipTextFit.draw(graphics, font, "config", fit(caption, width - 24), width / 2, 40,
            width - 24, 0xffdddd, true, ShipTextFit.Align.CENTER);
        // The page number is shown one-based, for example "1 / 3".
        ShipTextFit.draw(graphics, font, "config",
            text("page", page + 1, pages), width / 2, height - 50, bodyWidth - 88,
            0xffffff, true, ShipTextFit.Align.CENTER);
        if (rows.isEmpty()) {
            ShipTextFit.draw(graphics, font, "config", text("no_results"), width / 2, 100,
                bodyWidth, 0xaaaaaa, true, ShipTextFit.Align.CENTER);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    public static void accept(ServerConfigSyncMessage message) {
        // On an integrated server the client already shares the live config, so synced data is
        // ignored there.
        if (Minecraft.getInstance().isLocalServer()) return;
        ModConfig config = ShinColleConfigs.byFileName(message.filename());
        // Only a shincolle SERVER config found by file name accepts the data; other names are
        // dropped.
        if (config != null && config.getType() == ModConfig.Type.SERVER
            && "shincolle".equals(config.getModId())) {
            ConfigTracker.acceptSyncedConfig(config, message.data());
        }
    }

    /**
     * Editor for one entry. It holds the text draft, whether the draft parses, and a saving flag
     * that locks the screen until a save finishes.
     */
    private static final class ValueScreen extends Screen {
        private final ShinColleConfigScreen parent;
        private final ConfigEditorModel.Entry entry;
        private MultiLineEditBox input;
        private EditBox scalar;
        private Button save, defaults, cancel;
        private boolean valid, saving;
        private String draft;
        private Component error;
        private int left, bodyWidth;

        private ValueScreen(ShinColleConfigScreen parent, ConfigEditorModel.Entry entry) {
            super(entryTitle(entry));
            this.parent = parent;
            this.entry = entry;
            // The draft starts as the current value and lives in a field, so a resize that re-runs
            // init keeps unsaved edits.
            draft = ConfigEditorModel.format(entry.current((ModConfigSpec) parent.config.getSpec()));
        }

        @Override
        protected void init() {
            bodyWidth = Math.min(620, width - 32);
            left = (width - bodyWidth) / 2;
            // Entries whose default is a List get a multi-line box; every other entry gets a
            // single-line box.
            if (entry.metadata().getDefault() instanceof List) {
                input = new MultiLineEditBox(font, left, 124, bodyWidth,
                    Math.max(40, height - 190), Component.empty(), title);
                input.setCharacterLimit(256 * 1024);
                input.setValue(draft);
                // Each edit copies the text into draft, clears any earlier save error and
                // re-validates.
                input.setValueListener(value -> { draft = value; error = null; validate(); });
                addRenderableWidget(input);
            } else {
                scalar = new EditBox(font, left, 124, bodyWidth, 20, title);
                scalar.setMaxLength(8192);
                // setValue runs before setResponder, so seeding the box does not call validate
                // before the buttons exist.
                scalar.setValue(draft);
                scalar.setEditable(parent.editable());
                scalar.setResponder(value -> { draft = value; error = null; validate(); });
                addRenderableWidget(scalar);
            }
            if (entry.metadata().getDefault() instanceof Boolean) {
                Button toggle = addRenderableWidget(Button.builder(text("toggle"),
                    b -> setDraft(Boolean.toString(!Boolean.parseBoolean(draft.trim()))))
                    .bounds(left, height - 56, 80, 20).build());
                toggle.active = parent.editable();
            }
            defaults = addRenderableWidget(Button.builder(text("default"),
                b -> setDraft(ConfigEditorModel.format(entry.metadata().getDefault())))
                .bounds(width / 2 - 154, height - 28, 100, 20).build());
            save = addRenderableWidget(Button.builder(text("save"), b -> save())
                .bounds(width / 2 - 50, height - 28, 100, 20).build());
            cancel = addRenderableWidget(Button.builder(text("cancel"), b -> onClose())
                .bounds(width / 2 + 54, height - 28, 100, 20).build());
            // Must come after the buttons are built, because validate writes to defaults and save.
            validate();
        }

        private void setDraft(String value) {
            // Writing through the widget keeps its text and draft in step, because the listener
            // copies the value back.
            if (input != null) input.setValue(value);
            else scalar.setValue(value);
        }

        private void validate() {
            try {
                // Only whether parsing succeeds matters here; the parsed value is thrown away.
                ConfigEditorModel.parse(entry, draft);
                valid = true;
            } catch (IllegalArgumentException exception) {
                valid = false;
            }
            defaults.active = parent.editable() && !saving;
            // Save needs an editable config, a draft that parses and no save in progress.
            save.active = parent.editable() && valid && !saving;
        }

        private void save() {
            if (!parent.editable() || !valid || saving) return;
            // Setting saving, disabling cancel and calling validate locks the screen so a second
            // click cannot submit again before this save completes.
            saving = true;
            cancel.active = false;
            validate();
            ModConfig config = parent.config;
            // The loaded data is captured here so the server task can tell whether the config was
            // reloaded in the meantime.
            var data = config.getLoadedConfig();
            ModConfigSpec spec = (ModConfigSpec) config.getSpec();
            // Captures the draft now, so edits made while the save is pending do not change what
            // gets written.
            String confirmedDraft = draft;
            CompletableFuture<Void> result;
            if (config.getType() == ModConfig.Type.SERVER) {
                // Server configs are changed on the integrated server thread.
                var server = minecraft.getSingleplayerServer();
                result = server.submit(() -> {
                    // The task fails if the world closed, the integrated server changed, or the
                    // config data was replaced since the click.
                    if (minecraft.getSingleplayerServer() != server || !server.isRunning()
                        || config.getLoadedConfig() != data) {
                        throw new IllegalStateException("World was closed");
                    }
                    ConfigEditorModel.save(spec, entry, confirmedDraft);
                    // Broadcasting only after a successful save means clients receive the stored
                    // value.
                    ServerConfigSyncMessage.broadcast(config);
                });
            } else {
                try {
                    // Client and common configs are saved right away on this thread. Exceptions
                    // become a failed future so both paths share one completion handler.
                    ConfigEditorModel.save(spec, entry, confirmedDraft);
                    result = CompletableFuture.completedFuture(null);
                } catch (RuntimeException exception) {
                    result = CompletableFuture.failedFuture(exception);
                }
            }
            // Completion may run on the server thread, so UI changes are moved onto the client
            // thread.
            result.whenComplete((ignored, failure) -> minecraft.execute(() -> {
                saving = false;
                if (failure != null) {
                    LOGGER.error("Cannot save ShinColle config {}", config.getFileName(),
                        failure);
                    error = text("save_failed");
                    // On failure the screen unlocks so the player can retry or cancel.
                    cancel.active = true;
                    validate();
                } else {
                    // Values marked with a WORLD restart type report that a restart is needed.
                    parent.status = text(entry.metadata().restartType()
                        == ModConfigSpec.RestartType.WORLD ? "saved_restart" : "saved");
                    minecraft.setScreen(parent);
                }
            }));
        }

        @Override
        public void onClose() {
            // Closing is ignored while a save is pending, because the completion handler still
            // updates this screen.
            if (!saving) minecraft.setScreen(parent);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            ShipTextFit.draw(graphics, font, "config value", parent.fit(title, width - 24),
                width / 2, 18, width - 24, 0xffffff, true,
                ShipTextFit.Align.CENTER);
            ShipTextFit.draw(graphics, font, "config value", parent.fit(parent.scope(), width - 24),
                width / 2, 38, width - 24, 0xffdddd, true,
                ShipTextFit.Align.CENTER);
            String range = entry.metadata().getRange() == null ? ""
                : entry.metadata().getRange().toString();
            // The range text, which is empty when there is no range, is passed as the argument of
            // the help message.
            Component rules = text(entry.metadata().getDefault() instanceof List ? "list_help"
                : entry.metadata().getDefault() instanceof Boolean ? "boolean_help" : "value_help", range);
            ShipTextFit.draw(graphics, font, "config value", parent.fit(rules, bodyWidth), left,
                58, bodyWidth, 0xcccccc, false, ShipTextFit.Align.LEFT);
            // Shows the spec comment, or the path when there is none, wrapped to at most three
            // lines.
            Component info = Component.literal(entry.metadata().getComment() == null ? entry.path()
                : entry.metadata().getComment());
            List<FormattedCharSequence> lines = font.split(info, bodyWidth);
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                ShipTextFit.drawSplitLine(graphics, font, lines.get(i), left, 74 + i * 10, 0xaaaaaa);
            }
            if (entry.metadata().restartType() == ModConfigSpec.RestartType.WORLD) {
                ShipTextFit.draw(graphics, font, "config value", parent.fit(text("restart"), bodyWidth), left, 108, bodyWidth, 0xffcc66,
                    false, ShipTextFit.Align.LEFT);
            }
            Component message = error != null ? error : saving ? text("saving")
                : !valid ? text("invalid") : null;
            if (message != null) {
                // Boolean entries move the message 88 pixels right, past the 80-wide toggle button
                // and an 8-pixel gap.
                int offset = entry.metadata().getDefault() instanceof Boolean ? 88 : 0;
                ShipTextFit.draw(graphics, font, "config value", parent.fit(message, bodyWidth - offset), left + offset,
                    height - 46, bodyWidth - offset, 0xff9999, true, ShipTextFit.Align.LEFT);
            }
        }
    }
}

/*
 * Draws and drives the admiral desk container screen, a 256×192 page scaled by 1.25, with four
 * toggleable functions: a radar of the player's own ships, a ship book, team management, and a
 * target-type list. Rendering works in page units because renderBg translates and scales the pose,
 * and every mouse handler converts screen coordinates back with pageX/pageY before hit-testing.
 * Client-side team, target and discovery data are only read here. Changes go to the server as
 * network messages, and the book preview entity is created and discarded as the page changes.
 * Per-tick counters in containerTick drive button cooldowns and the book picture cycle.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.client.ClientTargetList;
import com.brirera.shincolle.client.ClientTeams;
import com.brirera.shincolle.client.TickSnapshotCache;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.DeskBookCatalog;
import com.brirera.shincolle.network.DeskRadarOpenShipMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.TargetListEditMessage;
import com.brirera.shincolle.network.TeamActionMessage;
import com.brirera.shincolle.network.TeamSyncMessage.TeamView;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The menu only supplies the initial function and the portable flag. Everything else is
 * screen-local state that resets when a new screen is opened, except the two static radar fields.
 */
public final class AdmiralDeskScreen extends AbstractContainerScreen<AdmiralDeskMenu> {
    private static final ResourceLocation DESK = texture("admiral_desk");
    private static final ResourceLocation TEAM = texture("admiral_desk_team");
    /**
     * Page-to-screen factor. The constructor multiplies the image size by it, renderBg scales the
     * pose by it, and pageX/pageY divide mouse positions by it, so all three must change together.
     */
    private static final float SCALE = 1.25F;
    private static final int WIDTH = 256;
    private static final int HEIGHT = 192;
    /**
     * Values of func. The button hit at index i selects function i + 1, so the order of
     * FUNC_BUTTONS must match these numbers (radar, book, team, target).
     */
    private static final int FUNC_NONE = 0;
    private static final int FUNC_RADAR = 1;
    private static final int FUNC_BOOK = 2;
    private static final int FUNC_TEAM = 3;
    private static final int FUNC_TARGET = 4;
    private static final ResourceLocation TARGET = texture("admiral_desk_target");
    private static final ResourceLocation BOOK_PICTURES = texture("book_pictures");
    private static final int TARGET_ROWS = 13;
    private int targetScroll;
    /**
     * Index into ClientTargetList.types(), or -1 for none. A click can set it past the list end,
     * so readers bounds-check it.
     */
    private int targetSelected = -1;
    private float modelScale = 30.0F;
    private float modelRotX;
    private float modelRotY = -30.0F;
    private Entity targetModel;
    private String targetModelType;
    /**
     * In ticks, decremented once per containerTick. At 60 ticks, seconds() shows 3, then 2 after
     * one tick.
     */
    private static final int CLICK_COOLDOWN = 60;
    private static final int WHITE = 0xffffff;
    private static final int YELLOW = 0xffff00;
    private static final int CYAN = 0x00ffff;
    private static final int GRAY_LIGHT = 0xaaaaaa;
    private static final int GRAY_DARK = 0x303030;
    /**
     * Each box is {left, top, right, bottom} in page units, inclusive, as tested by inside().
     */
    private static final int[][] FUNC_BUTTONS = {
        {0x03, 0x02, 0x13, 0x12}, {0x16, 0x02, 0x26, 0x12}, {0x29, 0x02, 0x39, 0x12}, {0x3c, 0x02, 0x4c, 0x12}
    };
    /**
     * Team-page action button boxes in page units. LEFT_TOP also serves as the radar range button.
     */
    private static final int[] LEFT_TOP = {0x07, 0x9e, 0x37, 0xaa};
    private static final int[] LEFT_BOTTOM = {0x07, 0xac, 0x37, 0xb8};
    private static final int[] RIGHT_TOP = {0x56, 0x9e, 0x86, 0xaa};
    private static final int[] RIGHT_BOTTOM = {0x56, 0xac, 0x87, 0xb8};
    private static final int TEAM_ROWS = 5;
    private static final int SIDE_ROWS = 3;
    /**
     * Text widths in the 0.8-scaled space used for team and side list text.
     */
    private static final int LEFT_LINE = 156;
    private static final int RIGHT_LINE = 134;
    private static final int NAME_LINES = 3;
    private static final int BUTTON_LEFT_ROOM = 56;
    private static final int BUTTON_RIGHT_ROOM = 70;
    /**
     * Radar radius options in blocks, cycled by radarRangeIndex.
     */
    private static final int[] RADAR_RANGES = {32, 64, 128};
    private static final int RADAR_ROWS = 5;
    private enum State { MAIN, ALLY, BAN, CREATE, RENAME }
    private enum Focus { NONE, TEAMS, SIDE }

    private record Target(UUID id) {}
    private record RadarContact(PlayableShipEntity ship, double distance, double offsetX, double offsetZ) {}
    /**
     * Cache key for the radar snapshot. A change of level, player or range gives a different
     * scope, so the contact list is not reused across them.
     */
    private record RadarScope(ClientLevel level, UUID owner, int range) {}
    private final TickSnapshotCache<List<RadarContact>> radarSnapshot = new TickSnapshotCache<>();
    private record BookEntry(ResourceLocation id, EntityType<?> type) {}

    private int func;
    private State state = State.MAIN;
    private Focus focus = Focus.NONE;
    private int teamScroll;
    private int sideScroll;
    private int teamSelected = -1;
    private int sideSelected = -1;
    private int clickCooldown;
    private int bookTicks;
    private EditBox nameBox;
    /**
     * Static, so the chosen range and scroll carry over to later desk screens in the same client
     * session.
     */
    private static int radarRangeIndex = 1;
    private static int radarScroll;

    /**
     * Chapter index into DeskBookCatalog.PAGE_LIMITS. Sections 4 and 5 are the ship lists read by
     * currentBookEntry.
     */
    private int bookSection;
    private int bookIndex;
    private int bookTextScroll;
    private float bookModelScale = 42.0F;
    private float bookModelRotX;
    private float bookModelRotY = -30.0F;
    private final List<BookEntry> fleetBook = new ArrayList<>();
    private final List<BookEntry> abyssalBook = new ArrayList<>();
    /**
     * Entity built only for rendering the book model. selectPreview and removed discard it before
     * it is dropped.
     */
    private ShipEntity preview;

    public AdmiralDeskScreen(AdmiralDeskMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.func = menu.initialFunction();
        // 256 × 1.25 = 320 and 192 × 1.25 = 240, the screen-space size used to centre
        // leftPos/topPos.
        this.imageWidth = Math.round(WIDTH * SCALE);
        this.imageHeight = Math.round(HEIGHT * SCALE);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("shincolle", "textures/gui/" + name + ".png");
    }

    @Override
    protected void init() {
        super.init();
        // The box is placed in screen pixels, not page units, because widgets are drawn outside
        // the scaled pose.
        this.nameBox = new EditBox(this.font, this.leftPos + Math.round(12.5F), this.topPos + Math.round(30.0F),
                153, 12, Component.translatable("gui.shincolle.desk.team.name"));
        this.nameBox.setMaxLength(64);
        this.nameBox.setVisible(false);
        this.addWidget(this.nameBox);
        // init can run again on resize, so buildBook guards against refilling its lists.
        buildBook();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The cooldown stops at zero. bookTicks grows without bound and is only used after
        // division by 128.
        if (this.clickCooldown > 0) this.clickCooldown--;
        this.bookTicks++;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The name box shows only on the team page while creating or renaming. It is drawn after
        // super.render so it sits on top of the page.
        boolean editing = this.func == FUNC_TEAM && (this.state == State.CREATE || this.state == State.RENAME);
        this.nameBox.setVisible(editing);
        if (editing) this.nameBox.render(graphics, mouseX, mouseY, partialTick);
        this.renderFunctionTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // From here to popPose, drawing uses page coordinates: origin at leftPos/topPos, scaled by
        // SCALE.
        graphics.pose().pushPose();
        graphics.pose().translate(this.leftPos, this.topPos, 0.0F);
        graphics.pose().scale(SCALE, SCALE, 1.0F);
        // Portable desks skip the desk background. Their function buttons are also ignored in
        // mouseClicked, so only the initial function is reachable.
        if (!this.menu.portable()) graphics.blit(DESK, 0, 0, 0, 0, WIDTH, HEIGHT);
        if (this.func == FUNC_TEAM) {
            // Team and target pages blit a highlighted button from the desk texture at the third
            // and fourth button positions, instead of using the fill overlay used by radar and
            // book.
            graphics.blit(DESK, 0x29, 0x02, 0x20, 0xc0, 0x10, 0x10);
            graphics.blit(TEAM, 0, 0, 0, 0, WIDTH, HEIGHT);
            drawSelection(graphics);
            drawTeamText(graphics);
        } else if (this.func == FUNC_RADAR) {
            if (!this.menu.portable()) drawSelectedFunction(graphics, 0x03);
            drawRadar(graphics, mouseX, mouseY);
        } else if (this.func == FUNC_BOOK) {
            if (!this.menu.portable()) drawSelectedFunction(graphics, 0x16);
            drawBook(graphics, mouseX, mouseY);
        } else if (this.func == FUNC_TARGET) {
            graphics.blit(DESK, 0x3c, 0x02, 0x30, 0xc0, 0x10, 0x10);
            drawTargetPage(graphics);
        }
        graphics.pose().popPose();
    }

    private void drawTargetPage(GuiGraphics graphics) {
        graphics.blit(TARGET, 0, 0, 0, 0, WIDTH, HEIGHT);
        List<String> types = ClientTargetList.types();
        // The highlight is drawn only when the selected row is within the 13 visible rows. Rows
        // are 12 units apart from y 25.
        if (this.targetSelected - this.targetScroll >= 0 && this.targetSelected - this.targetScroll < TARGET_ROWS)
            graphics.blit(TARGET, 142, 25 + (this.targetSelected - this.targetScroll) * 12, 68, 192, 108, 31);
        drawTargetModel(graphics, types);
        // The left lower button is labelled as remove. clickTargetPage sends the edit message for
        // the selected type.
        centered(graphics, Component.translatable("gui.shincolle.desk.target.remove"), 31, 160, BUTTON_LEFT_ROOM, WHITE);
        if (types.isEmpty()) drawWrapped(graphics, Component.translatable("gui.shincolle.desk.target.empty"), 146, 28, 104, 6, WHITE);
        int y = 28;
        for (int i = this.targetScroll; i < types.size() && i < this.targetScroll + TARGET_ROWS; i++) {
            clip(graphics, typeName(types.get(i)), 146.0F, y, 104, WHITE);
            y += 12;
        }
    }

    /**
     * Shows the registered entity type's description when the id parses and is registered.
     * Otherwise it shows the raw id string.
     */
    private static Component typeName(String id) {
        net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(id);
        return key == null ? Component.literal(id)
                : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(key)
                .map(type -> type.getDescription()).orElse(Component.literal(id));
    }

    private void drawTargetModel(GuiGraphics graphics, List<String> types) {
        // No valid selection, or no level, clears the model and draws nothing.
        String id = this.targetSelected >= 0 && this.targetSelected < types.size() ? types.get(this.targetSelected) : null;
        if (id == null || this.minecraft.level == null) { this.targetModel = null; return; }
        // The entity is created only when the selected id changes, so the same instance is reused
        // across frames and keeps its rotation fields.
        if (!id.equals(this.targetModelType)) {
            this.targetModelType = id;
            net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(id);
            this.targetModel = key == null ? null : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(key)
                    .map(type -> type.create(this.minecraft.level)).orElse(null);
        }
        if (this.targetModel instanceof LivingEntity living) {
            // The Z rotation by π flips the model upright for inventory rendering. The X tilt
            // comes from vertical drag, clamped to ±90°.
            Quaternionf pose = new Quaternionf().rotateZ(Mth.PI).rotateX(this.modelRotX * Mth.DEG_TO_RAD);
            // Body, head and yaw are set alike so the whole model faces 180° plus the horizontal
            // drag angle.
            living.yBodyRot = 180.0F + this.modelRotY;
            living.yHeadRot = living.yBodyRot;
            living.setYRot(living.yBodyRot);
            living.setXRot(0.0F);
            InventoryScreen.renderEntityInInventory(graphics, 72.0F, 136.0F, Math.round(this.modelScale), new Vector3f(), pose, null, living);
        }
    }

    private void drawSelectedFunction(GuiGraphics graphics, int x) {
        // Translucent overlay over the 16×16 button starting at x.
        graphics.fill(x, 2, x + 16, 18, 0x80ffffff);
    }

    /**
     * Lists the player's own living ships within the current range, nearest first. Without a
     * player or level it clears the snapshot and returns an empty list.
     */
    private List<RadarContact> radarContacts() {
        if (this.minecraft.player == null || this.minecraft.level == null) {
            this.radarSnapshot.clear();
            return List.of();
        }
        int range = RADAR_RANGES[radarRangeIndex];
        UUID playerId = this.minecraft.player.getUUID();
        // The supplier below runs only when the cache decides the snapshot for this scope is
        // stale, using radarUpdateTicks as the refresh interval. Other calls reuse the stored
        // list.
        return this.radarSnapshot.get(
                new RadarScope(this.minecraft.level, playerId, range),
                this.minecraft.level.getGameTime(), ShipVisualConfig.radarUpdateTicks(), () -> {
                    // The box reaches range blocks horizontally but only half of that vertically.
                    // At range 64 it extends 32 blocks up and down.
                    AABB area = this.minecraft.player.getBoundingBox().inflate(range, range / 2.0D, range);
                    return this.minecraft.level.getEntitiesOfClass(PlayableShipEntity.class, area,
                                    entity -> entity.isAlive() && playerId.equals(entity.getOwnerUUID())).stream()
                            .map(entity -> new RadarContact(entity, this.minecraft.player.distanceTo(entity),
                                    entity.getX() - this.minecraft.player.getX(),
                                    entity.getZ() - this.minecraft.player.getZ()))
                            .sorted(Comparator.comparingDouble(RadarContact::distance)).toList();
                }).stream()
                .filter(contact -> contact.ship().isAlive()
                        && playerId.equals(contact.ship().getOwnerUUID())).toList();
    }

    private void drawRadar(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0x07, 0x17, 0x87, 0x97, 0xcc07151a);
        graphics.fill(0x0a, 0x1a, 0x84, 0x94, 0xff0b2529);
        // Three rings at radii 19, 38 and 57 around centre (0x47, 0x57).
        for (int ring = 1; ring <= 3; ring++) {
            int radius = ring * 19;
            graphics.renderOutline(0x47 - radius, 0x57 - radius, radius * 2, radius * 2, 0xff216a69);
        }
        graphics.hLine(0x0b, 0x83, 0x57, 0xff216a69);
        graphics.vLine(0x47, 0x1b, 0x93, 0xff216a69);
        graphics.fill(0x45, 0x55, 0x4a, 0x5a, 0xffffffff);
        int range = RADAR_RANGES[radarRangeIndex];
        List<RadarContact> contacts = radarContacts();
        // Clamped every frame because the contact count can shrink. With 3 contacts and 5 rows the
        // limit is negative, so clamp yields 0.
        radarScroll = clamp(radarScroll, contacts.size() - RADAR_ROWS);
        for (RadarContact contact : contacts) {
            double x = contact.offsetX();
            double z = contact.offsetZ();
            // The offset scales so that a full range maps to 58 units. At range 64, a ship 32
            // blocks east gives px = 71 + round(32 × 58 / 64) = 71 + 29 = 100.
            int px = 0x47 + (int) Math.round(x * 58.0D / range);
            int py = 0x57 + (int) Math.round(z * 58.0D / range);
            // Contacts whose blip would fall outside the inner panel are skipped but still listed.
            // This happens, for example, for ships in the box corners, which lie beyond the range
            // radius.
            if (px < 0x0c || px > 0x82 || py < 0x1c || py > 0x92) continue;
            int color = radarColor(contact.ship());
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
        centered(graphics, Component.literal(range + "m"), 31, 160, BUTTON_LEFT_ROOM, CYAN);
        // Same row geometry as clicks, so the highlighted row is the one a click would open.
        int hovered = radarRow(pageX(mouseX), pageY(mouseY), contacts.size());
        for (int i = 0; i < Math.min(RADAR_ROWS, contacts.size() - radarScroll); i++) {
            RadarContact contact = contacts.get(radarScroll + i);
            int top = 25 + i * 32;
            if (radarScroll + i == hovered) graphics.fill(140, top, 252, top + 31, 0x6033ffff);
            clip(graphics, contact.ship().getDisplayName(), 143.0F, top + 5, 106, radarColor(contact.ship()));
            fit(graphics, Component.translatable("gui.shincolle.desk.radar.distance", Math.round(contact.distance())),
                    143.0F, top + 17, 106, GRAY_LIGHT);
        }
        if (contacts.isEmpty()) fit(graphics, Component.translatable("gui.shincolle.desk.radar.none"),
                142.0F, 42.0F, 110, GRAY_LIGHT);
    }

    /**
     * Maps a page point to a contact index. Rows start at y 25, are 32 units apart and 31 tall,
     * with x from 140 to 252. For y 60: row = 35 / 32 = 1, and 60 ≤ 88, so the index is
     * radarScroll + 1. For y 56.5: row 0, but 56.5 > 56 lands in the gap and returns -1.
     */
    private static int radarRow(double x, double y, int contacts) {
        if (x < 140 || x > 252 || y < 25) return -1;
        int row = (int) ((y - 25) / 32);
        if (row >= RADAR_ROWS || y > 25 + row * 32 + 31) return -1;
        int index = radarScroll + row;
        return index < contacts ? index : -1;
    }

    /**
     * Ownership comes first, in the order own team, ally, banned. Ships with no owner or a neutral
     * owner are split by whether the type's description id contains "_mob".
     */
    private int radarColor(PlayableShipEntity ship) {
        UUID owner = ship.getOwnerUUID();
        if (owner != null && owner.equals(ClientTeams.self())) return 0xff55ff55;
        if (owner != null && ClientTeams.isAlly(owner)) return 0xff55ffff;
        if (owner != null && ClientTeams.isBanned(owner)) return 0xffff5555;
        return ship.getType().getDescriptionId().contains("_mob") ? 0xffff5555 : 0xffffff55;
    }

    private void buildBook() {
        // Fills the book only once. A second init call, such as after a resize, would otherwise
        // append duplicate entries. It also does nothing without a level.
        if (this.minecraft.level == null || !(this.fleetBook.isEmpty() && this.abyssalBook.isEmpty())) return;
        // Catalog order becomes page order: entry n sits on page n + 1 of its section.
        DeskBookCatalog.ABYSSAL_SHIPS.forEach(id -> addBookEntry(this.abyssalBook, id));
        DeskBookCatalog.FLEET_SHIPS.forEach(id -> addBookEntry(this.fleetBook, id));
        selectPreview();
    }

    private void addBookEntry(List<BookEntry> target, String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shincolle", path);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        // Paths whose type lookup returns null are skipped, which shifts later entries to earlier
        // pages.
        if (type != null) target.add(new BookEntry(id, type));
    }

    private void drawBook(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0x05, 0x17, 0xef, 0xbb, 0xe0e6d3a7);
        graphics.fill(0x09, 0x1b, 0xeb, 0xb7, 0xfff3e5ba);
        for (int i = 0; i < DeskBookCatalog.PAGE_LIMITS.length; i++) {
            int y = 31 + i * 20;
            // One tab per section, 20 units apart from y 31. The current section uses a separate
            // fill colour. clickBookPage uses the same rows.
            graphics.fill(0xf2, y, 0x100, y + 14, i == this.bookSection ? 0xffffd45a : 0xff866b42);
            fit(graphics, Component.literal(String.valueOf(i + 1)), 246.0F, y + 3, 10,
                    i == this.bookSection ? GRAY_DARK : WHITE);
        }
        // Looks up a per-page title first and falls back to the chapter title when the per-page
        // key is blank.
        String pageTitle = LegacyBookText.get("chap" + this.bookSection + ".title" + this.bookIndex);
        if (pageTitle.isBlank()) pageTitle = LegacyBookText.get("chap" + this.bookSection + ".title");
        boolean readable = canReadBookPage();
        // Locked pages show only their number and have no body text.
        if (!readable) pageTitle = "No. " + this.bookIndex;
        Component title = Component.literal(pageTitle).withStyle(ChatFormatting.UNDERLINE);
        int titleWidth = Math.min(this.font.width(title), 150);
        // Centring uses the capped width, so a title wider than 150 starts at 82 − 75 and is
        // clipped.
        scaled(graphics, 0.8F, () -> clip(graphics, title, 82.0F - titleWidth / 2.0F, 40.0F, 150, 0xaa0000));
        BookEntry entry = currentBookEntry();
        // The model shows only for a discovered entry whose preview was created, so an
        // undiscovered ship never renders.
        if (entry != null && isDiscovered(entry) && this.preview != null) {
            this.preview.yBodyRot = 180.0F + this.bookModelRotY;
            this.preview.yHeadRot = this.preview.yBodyRot;
            this.preview.setYRot(this.preview.yBodyRot);
            Quaternionf pose = new Quaternionf().rotateZ(Mth.PI).rotateX(this.bookModelRotX * Mth.DEG_TO_RAD);
            InventoryScreen.renderEntityInInventory(graphics, 66.0F, 151.0F, Math.round(this.bookModelScale),
                    new Vector3f(), pose, null, this.preview);
        }
        String leftText = readable ? LegacyBookText.get("chap" + this.bookSection + ".text" + this.bookIndex + "d0") : "";
        String rightText = readable ? LegacyBookText.get("chap" + this.bookSection + ".text" + this.bookIndex + "d1") : "";
        List<FormattedCharSequence> leftLines = bookLines(leftText);
        List<FormattedCharSequence> rightLines = bookLines(rightText);
        // 16 lines fit a column. A page with 20 left lines and 10 right lines allows a scroll of
        // 4. The stored scroll is clamped each frame in case the page content changed.
        int maxScroll = Math.max(0, Math.max(leftLines.size(), rightLines.size()) - 16);
        this.bookTextScroll = Math.min(this.bookTextScroll, maxScroll);
        drawBookLayout(graphics, leftLines, rightLines, readable);
        if (maxScroll > 0) {
            // The arrows only hint at scrolling. Scrolling itself is done by the mouse wheel in
            // mouseScrolled.
            if (this.bookTextScroll > 0) fit(graphics, Component.literal("^"), 226.0F, 150.0F, 10, GRAY_DARK);
            if (this.bookTextScroll < maxScroll) fit(graphics, Component.literal("v"), 226.0F, 160.0F, 10, GRAY_DARK);
        }
        fit(graphics, Component.literal("<"), 15.0F, 170.0F, 10, GRAY_DARK);
        // Page counter is 1-based for display, against PAGE_LIMITS + 1 pages.
        fit(graphics, Component.translatable("gui.shincolle.desk.book.page", this.bookIndex + 1, bookPageCount()),
                101.0F, 170.0F, 110, GRAY_DARK);
        fit(graphics, Component.literal(">"), 222.0F, 170.0F, 10, GRAY_DARK);
    }

    private void drawBookLayout(GuiGraphics graphics, List<FormattedCharSequence> leftLines,
                                List<FormattedCharSequence> rightLines, boolean readable) {
        // Layout parts for this page. A Cycle part sets how many picture sides are rotated
        // through.
        List<LegacyBookLayout.Part> parts = LegacyBookLayout.page(this.bookSection, this.bookIndex);
        int leftMax = 0;
        int rightMax = 1;
        for (LegacyBookLayout.Part part : parts) {
            if (part instanceof LegacyBookLayout.Cycle cycle) {
                leftMax = cycle.leftMax();
                rightMax = cycle.rightMax();
            }
        }
        // step advances by 2 every 128 ticks, so pictures change about every 6.4 seconds. With
        // leftMax 2, rightMax 3 and bookTicks 300: step = 4, leftShown = 4 % 4 = 0, rightShown = 1
        // + 4 % 4 = 1. Without a Cycle part, step % 2 is 0, so only sides 0 and 1 ever show.
        int step = 2 * (this.bookTicks / 128);
        int leftShown = step % (leftMax + 2);
        int rightShown = 1 + step % (rightMax + 1);
        for (LegacyBookLayout.Part part : parts) {
            if (part instanceof LegacyBookLayout.Text text) {
                // Text parts draw even on locked pages. The lines are then empty because drawBook
                // passes blank text.
                drawBookColumn(graphics, text.side() == 0 ? leftLines : rightLines,
                        (text.side() == 0 ? 13 : 162) + text.x(), 54 + text.y());
                continue;
            }
            // Pictures and icons are hidden on locked pages.
            if (!readable) continue;
            if (part instanceof LegacyBookLayout.Picture picture
                    && (picture.side() == leftShown || picture.side() == rightShown)) {
                RenderSystem.enableBlend();
                // Odd sides go on the right half at x 133 and even sides on the left at x 13.
                // Blend is enabled only around this blit for transparent picture areas.
                graphics.blit(BOOK_PICTURES, (picture.side() & 1) == 1 ? 133 + picture.x() : 13 + picture.x(),
                        48 + picture.y(), picture.u(), picture.v(), picture.width(), picture.height());
                RenderSystem.disableBlend();
            } else if (part instanceof LegacyBookLayout.Icon icon
                    && (icon.side() == leftShown || icon.side() == rightShown)) {
                // The item id string is parsed strictly and looked up in the item registry each
                // frame.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(icon.item()));
                graphics.renderItem(new ItemStack(item),
                        (icon.side() & 1) == 1 ? 133 + icon.x() : 13 + icon.x(), 48 + icon.y());
            }
        }
    }

    private int bookPageCount() {
        // Page 0 is the chapter's opening page, so a limit of N gives N + 1 pages.
        return DeskBookCatalog.PAGE_LIMITS[bookSection] + 1;
    }

    private BookEntry currentBookEntry() {
        // Only sections 4 (abyssal) and 5 (fleet) have ship entries. Their page 0 and pages past
        // the list end return null.
        if (bookIndex == 0 || bookSection != 4 && bookSection != 5) return null;
        List<BookEntry> entries = bookSection == 4 ? abyssalBook : fleetBook;
        int index = bookIndex - 1;
        return index >= entries.size() ? null : entries.get(index);
    }

    private void selectPreview() {
        // The old preview is discarded before any early return, so leaving a ship page clears the
        // model.
        if (this.preview != null) this.preview.discard();
        this.preview = null;
        BookEntry entry = currentBookEntry();
        if (entry == null || !isDiscovered(entry) || this.minecraft.level == null) return;
        // Only ShipEntity types get a preview. Playable ships start in the NORMAL expression so
        // the book model shows a neutral face.
        if (entry.type().create(this.minecraft.level) instanceof ShipEntity ship) {
            this.preview = ship;
            if (this.preview instanceof PlayableShipEntity playable)
                playable.startExpression(ShipExpressionState.NORMAL);
        }
    }

    /**
     * False without a player or without admiral capability data. Discovery is keyed by the
     * registry path alone.
     */
    private boolean isDiscovered(BookEntry entry) {
        return this.minecraft.player != null && AdmiralCapabilities.get(this.minecraft.player)
                .map(data -> data.hasDiscoveredShip(entry.id().getPath())).orElse(false);
    }

    private boolean canReadBookPage() {
        // Missing player or capability counts as no discoveries. The catalog then decides which
        // pages that still allows.
        Set<String> discoveries = this.minecraft.player == null ? Set.of()
                : AdmiralCapabilities.get(this.minecraft.player).map(AdmiralData::discoveredShips).orElse(Set.of());
        return DeskBookCatalog.canReadPage(this.bookSection, this.bookIndex, discoveries);
    }

    /**
     * Public hook that re-evaluates the preview against current discovery data without changing
     * the page.
     */
    public void refreshCollection() {
        selectPreview();
    }

    @Override
    public void removed() {
        if (this.preview != null) this.preview.discard();
        this.preview = null;
        super.removed();
    }

    private List<FormattedCharSequence> bookLines(String text) {
        List<FormattedCharSequence> result = new ArrayList<>();
        // Both a literal backslash-n sequence and <br> break paragraphs. The limit -1 keeps
        // trailing empty pieces, so blank paragraphs become empty lines, and others wrap at width
        // 125.
        for (String paragraph : text.replace("\\n", "<br>").split("<br>", -1)) {
            if (paragraph.isBlank()) result.add(FormattedCharSequence.EMPTY);
            else result.addAll(this.font.split(Component.literal(paragraph.strip()), 125));
        }
        return result;
    }

    private void drawBookColumn(GuiGraphics graphics, List<FormattedCharSequence> lines, int x, int y) {
        graphics.pose().pushPose();
        // Column text uses the same 0.8 scale as the titles, so the x/y passed in are in scaled
        // units.
        graphics.pose().scale(0.8F, 0.8F, 1.0F);
        for (int visible = 0; visible < 16; visible++) {
            int line = this.bookTextScroll + visible;
            if (line >= lines.size()) break;
            ShipTextFit.drawSplitLine(graphics, this.font, lines.get(line), x, y + visible * 9, GRAY_DARK);
        }
        graphics.pose().popPose();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    private void drawSelection(GuiGraphics graphics) {
        // Only the focused list gets a highlight, and only when its selected row is scrolled into
        // view. Team rows are 0x20 units apart and side rows 31.
        if (this.focus == Focus.TEAMS && this.teamSelected - this.teamScroll >= 0 && this.teamSelected - this.teamScroll < TEAM_ROWS)
            graphics.blit(TEAM, 0x8e, 0x19 + (this.teamSelected - this.teamScroll) * 0x20, 0, 192, 108, 31);
        else if (this.focus == Focus.SIDE && this.sideSelected - this.sideScroll >= 0 && this.sideSelected - this.sideScroll < SIDE_ROWS)
            graphics.blit(TEAM, 6, 61 + (this.sideSelected - this.sideScroll) * 31, 109, 192, 129, 31);
    }

    private void drawTeamText(GuiGraphics graphics) {
        TeamView own = ClientTeams.own();
        // Own-team header, scaled by 0.8: leader name, then the team name wrapped to at most three
        // lines.
        if (own != null) scaled(graphics, 0.8F, () -> {
            clip(graphics, Component.translatable("gui.shincolle.desk.team.id").withStyle(ChatFormatting.GRAY)
                    .append("  ").append(Component.literal(own.leaderName()).withStyle(ChatFormatting.LIGHT_PURPLE)),
                    11.0F, 34.0F, LEFT_LINE, 0x000000);
            drawWrapped(graphics, Component.literal(own.name()), 11, 44, LEFT_LINE, NAME_LINES, 0xffffff);
        });
        // While creating, the player's own profile name is shown as the would-be leader.
        if (this.state == State.CREATE) clip(graphics,
                Component.translatable("gui.shincolle.desk.team.id").append("  ")
                        .append(Component.literal(this.minecraft.player.getGameProfile().getName()).withStyle(ChatFormatting.YELLOW)),
                10.0F, 43.0F, 124, 0xffffff);
        drawButtons(graphics, own);
        drawTeamList(graphics);
        // The side list of allies or bans appears only in those states and only with an own team.
        if (own != null && (this.state == State.ALLY || this.state == State.BAN))
            drawSideList(graphics, sideList(own));
    }

    private void drawButtons(GuiGraphics graphics, TeamView own) {
        Component lt = null, lb = null, rt = null, rb = null;
        int lc = WHITE, lbc = WHITE;
        int rtc = WHITE, rbc = WHITE;
        // Server-side team cooldown from ClientTeams. It is separate from the local clickCooldown
        // and gates create and disband.
        int cooldown = ClientTeams.cooldownTicks();
        switch (this.state) {
            case ALLY, BAN -> {
                // During the local cooldown the action label becomes a seconds countdown.
                // Otherwise it names the action that leftTop would send for the current target.
                if (this.clickCooldown > 0) { lt = seconds(this.clickCooldown); lc = GRAY_LIGHT; }
                else {
                    Target target = target();
                    if (target != null) {
                        // Ally mode offers breaking an existing alliance and ban mode offers
                        // unbanning. This matches the action chosen in leftTop.
                        boolean related = this.state == State.ALLY ? ClientTeams.isAlly(target.id()) : ClientTeams.isBanned(target.id());
                        if (this.state == State.ALLY) { lt = text(related ? "break" : "ally"); lc = related ? YELLOW : CYAN; }
                        else { lt = text(related ? "unban" : "ban"); lc = related ? CYAN : YELLOW; }
                    }
                }
                // In ally and ban modes the bottom button is the OK that returns to MAIN.
                lb = Component.translatable("gui.shincolle.desk.ok");
            }
            case CREATE, RENAME -> {
                lb = Component.translatable("gui.shincolle.desk.ok");
                lt = Component.translatable("gui.shincolle.desk.cancel");
                lc = GRAY_LIGHT;
            }
            // MAIN without a team shows only the create button. With a team it shows all four team
            // actions.
            default -> {
                if (own != null) {
                    lt = text("allylist"); lc = CYAN;
                    lb = text("banlist"); lbc = YELLOW;
                    if (this.clickCooldown > 0) { rt = seconds(this.clickCooldown); rtc = GRAY_LIGHT; }
                    else rt = text("rename");
                    rb = cooldown > 0 ? seconds(cooldown) : text("disband");
                    rbc = cooldown > 0 ? GRAY_LIGHT : GRAY_DARK;
                } else {
                    rb = cooldown > 0 ? seconds(cooldown) : text("create");
                    rbc = cooldown > 0 ? GRAY_LIGHT : CYAN;
                }
            }
        }
        centered(graphics, lt, 31, 160, BUTTON_LEFT_ROOM, lc);
        centered(graphics, lb, 31, 174, BUTTON_LEFT_ROOM, lbc);
        centered(graphics, rt, 110, 160, BUTTON_RIGHT_ROOM, rtc);
        centered(graphics, rb, 110, 174, BUTTON_RIGHT_ROOM, rbc);
    }

    private void drawTeamList(GuiGraphics graphics) {
        List<TeamView> teams = ClientTeams.teams();
        scaled(graphics, 0.8F, () -> {
            int y = 33;
            // Rows are 0x28 units apart in 0.8 scale, which is 32 page units and matches the
            // 32-unit click rows in clickTeamPage.
            for (int i = this.teamScroll; i < teams.size() && i < this.teamScroll + TEAM_ROWS; i++) {
                TeamView team = teams.get(i);
                clip(graphics, Component.literal(team.leaderName()).withStyle(ChatFormatting.LIGHT_PURPLE)
                                .append("  ").append(relation(team.id())),
                        181.0F, y, RIGHT_LINE, 0xffffff);
                drawWrapped(graphics, Component.literal(team.name()), 181, y + 9, RIGHT_LINE - 2, NAME_LINES, 0xffffff);
                y += 0x28;
            }
        });
    }

    private void drawSideList(GuiGraphics graphics, List<UUID> ids) {
        scaled(graphics, 0.8F, () -> {
            int y = 79;
            for (int i = this.sideScroll; i < ids.size() && i < this.sideScroll + SIDE_ROWS; i++) {
                // Ids without a matching synced team still use a row slot but draw nothing, so
                // click indexes stay aligned.
                TeamView team = ClientTeams.team(ids.get(i));
                if (team != null) {
                    clip(graphics, Component.literal(team.leaderName()).withStyle(ChatFormatting.LIGHT_PURPLE)
                                    .append("  ").append(relation(team.id())),
                            11.0F, y, LEFT_LINE, 0xffffff);
                    drawWrapped(graphics, Component.literal(team.name()), 11, y + 9, LEFT_LINE, NAME_LINES, 0xffffff);
                }
                // 39 scaled units is about 31 page units, close to the 31-unit side rows used for
                // clicks.
                y += 39;
            }
        });
    }

    /**
     * The first match wins: own team, then ally, then banned, else neutral.
     */
    private MutableComponent relation(UUID id) {
        if (id.equals(ClientTeams.self())) return paren("belong", ChatFormatting.GOLD);
        if (ClientTeams.isAlly(id)) return paren("allied", ChatFormatting.AQUA);
        if (ClientTeams.isBanned(id)) return paren("hostile", ChatFormatting.RED);
        return paren("neutral", ChatFormatting.WHITE);
    }

    private static MutableComponent paren(String key, ChatFormatting color) {
        return Component.literal("(").append(text(key)).append(")").withStyle(color);
    }

    private static MutableComponent text(String key) {
        return Component.translatable("gui.shincolle.desk.team." + key);
    }

    private static Component seconds(int ticks) {
        // Whole seconds at 20 ticks each, truncated: 59 ticks shows 1.
        return Component.literal(String.valueOf(ticks / 20));
    }

    private void centered(GuiGraphics graphics, Component text, int x, int y, int room, int color) {
        // A null label draws nothing, which is how drawButtons leaves a button blank.
        if (text != null) ShipTextFit.draw(graphics, this.font, "admiral_desk", text, x, y, room, color,
                false, ShipTextFit.Align.CENTER);
    }

    private void fit(GuiGraphics graphics, Component text, float x, float y, int room, int color) {
        ShipTextFit.draw(graphics, this.font, "admiral_desk", text, x, y, room, color, false, ShipTextFit.Align.LEFT);
    }

    private void clip(GuiGraphics graphics, Component text, float x, float y, int room, int color) {
        ShipTextFit.drawClipped(graphics, this.font, "admiral_desk", text, x, y, room, color, false);
    }

    private void drawWrapped(GuiGraphics graphics, FormattedText text, int x, int y, int width, int maxLines, int color) {
        // Wraps to width and draws at most maxLines lines, 9 units apart. Extra lines are dropped.
        List<FormattedCharSequence> lines = this.font.split(text, width);
        for (int line = 0; line < lines.size() && line < maxLines; line++)
            ShipTextFit.drawSplitLine(graphics, this.font, lines.get(line), x, y + line * 9, color);
    }

    /**
     * Scale applies around the draw only. Coordinates inside are in scaled units, so 100 there is
     * 80 page units.
     */
    private static void scaled(GuiGraphics graphics, float scale, Runnable draw) {
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        draw.run();
        graphics.pose().popPose();
    }

    private void renderFunctionTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        hit(FUNC_BUTTONS, pageX(mouseX), pageY(mouseY));
    }

    /**
     * Screen pixel to page unit: a mouse 100 pixels right of leftPos is at page x 80.
     */
    private double pageX(double mouseX) { return (mouseX - this.leftPos) / SCALE; }
    private double pageY(double mouseY) { return (mouseY - this.topPos) / SCALE; }

    private static boolean inside(int[] box, double x, double y) {
        // Edges are inclusive, so a point on the right or bottom edge still hits.
        return x >= box[0] && y >= box[1] && x <= box[2] && y <= box[3];
    }

    private static int hit(int[][] boxes, double x, double y) {
        // Returns the first box that contains the point, or -1.
        for (int i = 0; i < boxes.length; i++) if (inside(boxes[i], x, y)) return i;
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A visible name box gets the first chance at clicks so it can take focus.
        if (this.nameBox.isVisible() && this.nameBox.mouseClicked(mouseX, mouseY, button)) {
            setFocused(this.nameBox); return true;
        }
        double x = pageX(mouseX), y = pageY(mouseY);
        int function = hit(FUNC_BUTTONS, x, y);
        // Clicking the active function's button toggles it off. Any switch resets team state to
        // MAIN, and opening the book rebuilds the preview for its current page.
        if (!this.menu.portable() && function >= 0 && function < 4) {
            int selected = function + 1;
            this.func = this.func == selected ? FUNC_NONE : selected;
            this.state = State.MAIN;
            if (this.func == FUNC_BOOK) selectPreview();
            return true;
        }
        // The same box as LEFT_TOP. It cycles ranges 32, 64, 128, then back to 32.
        if (this.func == FUNC_RADAR && inside(new int[]{0x07, 0x9e, 0x37, 0xaa}, x, y)) {
            radarRangeIndex = (radarRangeIndex + 1) % RADAR_RANGES.length;
            return true;
        }
        if (this.func == FUNC_RADAR) {
            List<RadarContact> contacts = radarContacts();
            // Row hit-testing matches the drawn rows, and the server is sent the clicked ship's
            // entity id.
            int index = radarRow(x, y, contacts.size());
            if (index >= 0) {
                ShinColleNetwork.sendToServer(new DeskRadarOpenShipMessage(contacts.get(index).ship().getId()));
                return true;
            }
        }
        // Each page handler returns false for clicks outside its controls, so they fall through to
        // the container screen.
        if (this.func == FUNC_BOOK && clickBookPage(x, y)) return true;
        if (this.func == FUNC_TEAM && clickTeamPage(x, y)) return true;
        if (this.func == FUNC_TARGET && clickTargetPage(x, y)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean clickTargetPage(double x, double y) {
        List<String> types = ClientTargetList.types();
        // Remove button. It sends the selected type id only when the selection is in range, but
        // the click is always consumed.
        if (x >= 7 && x <= 55 && y >= 158 && y <= 170) {
            if (this.targetSelected >= 0 && this.targetSelected < types.size())
                ShinColleNetwork.sendToServer(new TargetListEditMessage(types.get(this.targetSelected)));
            return true;
        }
        if (x >= 140 && x <= 252 && y >= 23 && y <= 183) {
            // Any click in the list panel selects a row. y 23 truncates to row 0 and y 183 gives
            // 13, clamped to 12. The selection can point past the list's end.
            int row = Math.max(0, Math.min(TARGET_ROWS - 1, (int) ((y - 26) / 12)));
            this.targetSelected = this.targetScroll + row;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double x = pageX(mouseX), y = pageY(mouseY);
        // Dragging inside the model area rotates whichever model the page shows. Each screen pixel
        // turns 2.4° horizontally, and 1.6° vertically up to ±90°.
        if ((this.func == FUNC_TARGET || this.func == FUNC_BOOK) && x > 8 && x < 117 && y > 47 && y < 154) {
            if (this.func == FUNC_BOOK) {
                this.bookModelRotY += (float) dragX * 3.0F / SCALE;
                this.bookModelRotX = Mth.clamp(this.bookModelRotX + (float) dragY * 2.0F / SCALE, -90.0F, 90.0F);
            } else {
                this.modelRotY += (float) dragX * 3.0F / SCALE;
                this.modelRotX = Mth.clamp(this.modelRotX + (float) dragY * 2.0F / SCALE, -90.0F, 90.0F);
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean clickBookPage(double x, double y) {
        // Section tabs on the right edge. Picking one resets to the section's first page and top
        // of text.
        if (x >= 241 && x <= 256) {
            for (int section = 0; section < DeskBookCatalog.PAGE_LIMITS.length; section++) {
                int top = 31 + section * 20;
                if (y >= top && y <= top + 14) {
                    this.bookSection = section;
                    this.bookIndex = 0;
                    this.bookTextScroll = 0;
                    selectPreview();
                    return true;
                }
            }
        }
        if (y >= 162 && y <= 187) {
            // The bottom corners page backward and forward with wraparound. From page 0 of a
            // 5-page section, back goes to 4 via floorMod.
            if (x <= 45) this.bookIndex = Math.floorMod(this.bookIndex - 1, bookPageCount());
            else if (x >= 205) this.bookIndex = (this.bookIndex + 1) % bookPageCount();
            else return false;
            this.bookTextScroll = 0;
            selectPreview();
            return true;
        }
        return false;
    }

    private boolean clickTeamPage(double x, double y) {
        for (int row = 0; row < TEAM_ROWS; row++) {
            int top = 23 + row * 32;
            // Team rows are 32 units apart from y 23. The last row extends to y 187 so the space
            // under it still selects it.
            if (x >= 140 && x <= 252 && y >= top && y <= (row == TEAM_ROWS - 1 ? 187 : top + 31)) {
                this.focus = Focus.TEAMS;
                this.teamSelected = this.teamScroll + row;
                return true;
            }
        }
        // Side rows can be clicked only while an ally or ban list is shown.
        if ((this.state == State.ALLY || this.state == State.BAN) && x >= 7 && x <= 134)
            for (int row = 0; row < SIDE_ROWS; row++) {
                int top = 61 + row * 31;
                if (y >= top && y <= top + 30) {
                    this.focus = Focus.SIDE;
                    this.sideSelected = this.sideScroll + row;
                    return true;
                }
            }
        if (inside(LEFT_TOP, x, y)) return leftTop();
        if (inside(LEFT_BOTTOM, x, y)) return leftBottom();
        // The right buttons act only in MAIN. In other states they are blank.
        if (this.state == State.MAIN && inside(RIGHT_TOP, x, y)) return rightTop();
        if (this.state == State.MAIN && inside(RIGHT_BOTTOM, x, y)) return rightBottom();
        return false;
    }

    private boolean leftTop() {
        switch (this.state) {
            case MAIN -> { if (ClientTeams.own() != null) enter(State.ALLY); }
            case ALLY, BAN -> {
                // During the local cooldown no target is taken, so the click is consumed but
                // nothing is sent.
                Target target = this.clickCooldown > 0 ? null : target();
                if (target != null) {
                    boolean related = this.state == State.ALLY ? ClientTeams.isAlly(target.id()) : ClientTeams.isBanned(target.id());
                    // A known relation is removed and an absent one is added, toggling the ally or
                    // ban status of the target team.
                    TeamActionMessage.Action action = this.state == State.ALLY
                            ? (related ? TeamActionMessage.Action.UNALLY : TeamActionMessage.Action.ALLY)
                            : (related ? TeamActionMessage.Action.UNBAN : TeamActionMessage.Action.BAN);
                    ShinColleNetwork.sendToServer(TeamActionMessage.toward(action, target.id()));
                    // The local cooldown is set after sending to limit repeated team actions from
                    // this screen.
                    this.clickCooldown = CLICK_COOLDOWN;
                }
            }
            case CREATE, RENAME -> enter(State.MAIN);
        }
        return true;
    }

    private boolean leftBottom() {
        switch (this.state) {
            case MAIN -> { if (ClientTeams.own() != null) enter(State.BAN); }
            case ALLY, BAN -> enter(State.MAIN);
            case CREATE, RENAME -> {
                String name = this.nameBox.getValue();
                // Names need more than one non-space character. "a" or " b " is ignored and the
                // edit state stays open.
                if (name.strip().length() > 1) {
                    ShinColleNetwork.sendToServer(TeamActionMessage.named(
                            this.state == State.CREATE ? TeamActionMessage.Action.CREATE : TeamActionMessage.Action.RENAME,
                            name));
                    this.clickCooldown = CLICK_COOLDOWN;
                    enter(State.MAIN);
                }
            }
        }
        return true;
    }

    private boolean rightTop() {
        if (this.clickCooldown <= 0 && ClientTeams.own() != null) enter(State.RENAME);
        return true;
    }

    private boolean rightBottom() {
        // While the server-side team cooldown runs, create and disband clicks are swallowed.
        if (ClientTeams.cooldownTicks() > 0) return true;
        if (ClientTeams.own() != null) {
            // Disband carries an empty name because the named message form needs a string.
            ShinColleNetwork.sendToServer(TeamActionMessage.named(TeamActionMessage.Action.DISBAND, ""));
            this.clickCooldown = CLICK_COOLDOWN;
        } else enter(State.CREATE);
        return true;
    }

    /**
     * Every state change clears the side list scroll and selection and drops SIDE focus, because
     * the side list's content depends on the state.
     */
    private void enter(State next) {
        this.state = next;
        this.sideScroll = 0;
        this.sideSelected = -1;
        if (this.focus == Focus.SIDE) this.focus = Focus.NONE;
        if (next == State.CREATE || next == State.RENAME) {
            // Rename pre-fills the current team name and create starts empty. Both focus the box
            // so typing goes to it.
            this.nameBox.setValue(next == State.RENAME && ClientTeams.own() != null ? ClientTeams.own().name() : "");
            setFocused(this.nameBox);
            this.nameBox.setFocused(true);
        } else this.nameBox.setFocused(false);
    }

    private Target target() {
        List<TeamView> teams = ClientTeams.teams();
        if (this.focus == Focus.TEAMS && this.teamSelected >= 0 && this.teamSelected < teams.size()) {
            UUID id = teams.get(this.teamSelected).id();
            // Selecting your own team in the list gives no target, so you cannot ally or ban
            // yourself.
            return id.equals(ClientTeams.self()) ? null : new Target(id);
        }
        TeamView own = ClientTeams.own();
        if (this.focus == Focus.SIDE && own != null) {
            List<UUID> side = sideList(own);
            if (this.sideSelected >= 0 && this.sideSelected < side.size()) return new Target(side.get(this.sideSelected));
        }
        return null;
    }

    private List<UUID> sideList(TeamView own) {
        // BAN shows banned team ids. ALLY and every other state use allies.
        return this.state == State.BAN ? own.banned() : own.allies();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;
        if (this.func == FUNC_BOOK) {
            // Locked book pages swallow scrolling entirely.
            if (!canReadBookPage()) return true;
            double x = pageX(mouseX), y = pageY(mouseY);
            if (this.preview != null && x > 8 && x < 117 && y > 47 && y < 154) {
                // Over the model the wheel zooms by 2 per notch, from 5 to 200. Elsewhere it
                // scrolls text one line per notch within the same limit drawBook uses.
                this.bookModelScale = Mth.clamp(this.bookModelScale + (delta > 0 ? 2.0F : -2.0F), 5.0F, 200.0F);
                return true;
            }
            List<FormattedCharSequence> left = bookLines(LegacyBookText.get(
                    "chap" + this.bookSection + ".text" + this.bookIndex + "d0"));
            List<FormattedCharSequence> right = bookLines(LegacyBookText.get(
                    "chap" + this.bookSection + ".text" + this.bookIndex + "d1"));
            int max = Math.max(0, Math.max(left.size(), right.size()) - 16);
            this.bookTextScroll = Math.max(0, Math.min(max, this.bookTextScroll + (delta > 0 ? -1 : 1)));
            return true;
        }
        if (this.func == FUNC_TARGET) {
            // On the target page the right part of the list scrolls. The rest zooms the model by 4
            // per notch.
            if (pageX(mouseX) > 190) this.targetScroll = clamp(this.targetScroll + (delta > 0 ? -1 : 1),
                    ClientTargetList.types().size() - 1);
            else this.modelScale = Mth.clamp(this.modelScale + (delta > 0 ? 4.0F : -4.0F), 5.0F, 200.0F);
            return true;
        }
        if (this.func == FUNC_RADAR) {
            radarScroll = clamp(radarScroll + (delta > 0 ? -1 : 1), radarContacts().size() - RADAR_ROWS);
            return true;
        }
        if (this.func != FUNC_TEAM) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int step = delta > 0 ? -1 : 1;
        // Team list limits are size − 1, so the list scrolls until its last entry is the only
        // visible row.
        if (pageX(mouseX) > 138) this.teamScroll = clamp(this.teamScroll + step, ClientTeams.teams().size() - 1);
        else if (ClientTeams.own() != null && (this.state == State.ALLY || this.state == State.BAN))
            this.sideScroll = clamp(this.sideScroll + step, sideList(ClientTeams.own()).size() - 1);
        return true;
    }

    private static int clamp(int value, int max) {
        // A negative max becomes 0, so an empty or short list pins scroll at 0.
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus it gets every key except Escape, so keys such as the
        // inventory key type text instead of closing the screen. Escape still goes to the
        // container screen.
        if (this.nameBox.isVisible() && this.nameBox.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(keyCode, scanCode, modifiers);
            return this.nameBox.keyPressed(keyCode, scanCode, modifiers) || this.nameBox.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the focused name box and never reach the container screen.
        if (this.nameBox.isVisible() && this.nameBox.isFocused()) return this.nameBox.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }
}

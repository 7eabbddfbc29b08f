/*
 * Builds the container menu that shows one owned ship's equipment, paged cargo and status, and
 * turns its button ids into changes on the ship. On the server, two read-only ContainerData views
 * pull live values from the entity each sync; on the client, zero-filled SimpleContainerData of
 * the same sizes receive those values, and the getters decode them. Equipment and cargo slots come
 * first (24), followed by the player's 27 inventory slots and 9 hotbar slots; quickMoveStack
 * depends on that order. Cargo is paged: the server-side cargo view shifts every slot by the
 * selected page, and only the server owns selectedPage.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipModelDisplayState;
import com.brirera.shincolle.entity.state.ShipModelSettings;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.init.ModMenus;
import com.brirera.shincolle.player.ShipCollection;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class ShipEquipmentMenu extends AbstractContainerMenu {
    /**
     * Button ids sent through clickMenuButton: 0 to 13 are single actions, while the *_BASE values
     * start ranges where the offset from the base picks a page, ration level, work mode, model bit
     * or task bit.
     */
    public static final int BUTTON_TOGGLE_AUTO_COLLECTION = 0;
    public static final int BUTTON_CYCLE_WORK_MODE = 1;
    public static final int BUTTON_TOGGLE_RIGGING = 2;
    public static final int BUTTON_CYCLE_HAT = 3;
    public static final int BUTTON_TOGGLE_ARMOR = 4;
    public static final int BUTTON_TOGGLE_PVP_PRIORITY = 5;
    public static final int BUTTON_TOGGLE_ANTI_AIR = 6;
    public static final int BUTTON_TOGGLE_ANTI_SUB = 7;
    public static final int BUTTON_PREVIOUS_PAGE = 8;
    public static final int BUTTON_NEXT_PAGE = 9;
    public static final int BUTTON_AUTO_PUMP = 10;
    public static final int BUTTON_TIMEKEEPING = 11;
    public static final int BUTTON_HELD_ITEMS = 12;
    public static final int BUTTON_TOGGLE_RING_EFFECT = 13;
    public static final int BUTTON_SELECT_PAGE_BASE = 20;
    public static final int BUTTON_RATION_LEVEL_BASE = 30;
    public static final int BUTTON_WORK_MODE_BASE = 40;
    public static final int BUTTON_MODEL_BIT_BASE = 50;
    public static final int ATTRIBUTE_COUNT = 21;
    /**
     * Data-slot layout: 0 to 29 are fixed fields, 30 to 71 hold 21 attributes as low/high halves,
     * then kills 72 to 73, ration 74, formation 75, behavior 76 to 77, model 78 to 79, task 80 to
     * 81, extras 82 to 84 and ring 85, so DATA_COUNT is 86.
     */
    private static final int ATTRIBUTE_DATA = 30;
    private static final int KILLS_DATA = ATTRIBUTE_DATA + ATTRIBUTE_COUNT * 2;
    private static final int RATION_DATA = KILLS_DATA + 2;
    private static final int FORMATION_DATA = RATION_DATA + 1;
    private static final int BEHAVIOR_DATA = FORMATION_DATA + 1;
    private static final int MODEL_DATA = BEHAVIOR_DATA + 2;

    /**
     * Reads the entity directly, not a synced slot, so on the client it reports the client copy of
     * the entity; false when there is no ship.
     */
    public boolean timekeepingEnabled() {
        return ship != null && ship.timekeepingEnabled();
    }

    public boolean heldItemsVisible() {
        return ship != null && ship.heldItemsVisible();
    }

    private static final int TASK_DATA = MODEL_DATA + 2;
    private static final int EXTRA_DATA = TASK_DATA + 2;
    private static final int RING_DATA = EXTRA_DATA + 3;
    private static final int DATA_COUNT = RING_DATA + 1;
    /**
     * Task toggle ids run from 70 up to 90, one per task bit.
     */
    public static final int BUTTON_TASK_BIT_BASE = 70;
    private static final int EQUIPMENT_SLOTS = 6;
    private static final int CARGO_SLOTS = 18;
    private static final int SHIP_SLOTS = EQUIPMENT_SLOTS + CARGO_SLOTS;

    private final PlayableShipEntity ship;
    private final ContainerData progressionData;
    private final ContainerData logisticsData;
    private final boolean remoteAccess;
    /**
     * Cargo page shown by the server-side cargo view; it only changes through page buttons and is
     * clamped in broadcastChanges.
     */
    private int selectedPage;

    /**
     * Client factory: reads the ship's entity id from the open-menu buffer, and if that entity is
     * not a playable ship the menu is built with a null ship and empty data.
     */
    public static ShipEquipmentMenu clientMenu(
            int id,
            Inventory inventory,
            FriendlyByteBuf buffer
    ) {
        var entity = inventory.player.level().getEntity(buffer.readVarInt());
        return new ShipEquipmentMenu(
                id,
                inventory,
                entity instanceof PlayableShipEntity candidate ? candidate : null,
                new SimpleContainerData(DATA_COUNT),
                false
        );
    }

    /**
     * Server entry point for opening at close range; the distance limit comes from the
     * presentation config.
     */
    public ShipEquipmentMenu(int id, Inventory playerInventory, PlayableShipEntity ship) {
        this(id, playerInventory, ship, progressionData(ship), false);
    }

    /**
     * With remoteAccess true, stillValid allows a distance of up to 128 blocks instead of the
     * configured menu distance.
     */
    public ShipEquipmentMenu(
            int id,
            Inventory playerInventory,
            PlayableShipEntity ship,
            boolean remoteAccess
    ) {
        this(id, playerInventory, ship, progressionData(ship), remoteAccess);
    }

    private ShipEquipmentMenu(
            int id,
            Inventory playerInventory,
            PlayableShipEntity ship,
            ContainerData progressionData,
            boolean remoteAccess
    ) {
        super(ModMenus.SHIP_EQUIPMENT.get(), id);
        this.ship = ship;
        // Runs only on the server, before any data is synced to the client.
        if (ship != null && !playerInventory.player.level().isClientSide()) {
            ship.syncOwnerEmotionSnapshot();
        }
        ShipCollection.discover(playerInventory.player, ship);
        this.progressionData = progressionData;
        this.remoteAccess = remoteAccess;
        // Registration order sets the data-slot indices: progression takes 0 to 85 and logistics
        // 86 to 88. Both sides must register in the same order, or synced values would land in the
        // wrong slots.
        addDataSlots(progressionData);
        // The client gets a plain three-value store filled by sync. The server gets a live view of
        // page, page count (1 when there is no ship) and auto-pump state whose set is a no-op.
        this.logisticsData = playerInventory.player.level().isClientSide
                ? new SimpleContainerData(3)
                : new ContainerData() {
                    @Override public int get(int index) {
                        return switch (index) {
                            case 0 -> selectedPage;
                            case 1 -> ship == null ? 1 : ship.cargo().pages();
                            case 2 -> ship != null && ship.logistics().autoPump() ? 1 : 0;
                            default -> 0;
                        };
                    }
                    @Override public void set(int index, int value) { }
                    @Override public int getCount() { return 3; }
                };
        addDataSlots(logisticsData);

        // Uses a throwaway six-slot inventory with a no-op change callback when there is no ship
        // or the ship has fewer than six equipment slots, so the six equipment slots below always
        // have a backing handler.
        ShipEquipmentInventory equipment = ship != null
                && ship.equipment().getSlots() >= EQUIPMENT_SLOTS
                ? ship.equipment() : new ShipEquipmentInventory(EQUIPMENT_SLOTS, () -> { });
        // On the client, or without a ship, cargo is a plain 18-slot handler that slot sync fills.
        // On the server, each of the 18 visible slots maps into the ship's full cargo at the
        // current page.
        IItemHandlerModifiable cargo = playerInventory.player.level().isClientSide
                || ship == null ? new ItemStackHandler(CARGO_SLOTS)
                : new IItemHandlerModifiable() {
                    // Example: on page 2, visible slot 5 maps to cargo slot 5 + 2 * 18 = 41.
                    private int mapped(int slot) { return slot + selectedPage * CARGO_SLOTS; }
                    @Override public int getSlots() { return CARGO_SLOTS; }
                    @Override public ItemStack getStackInSlot(int slot) {
                        return ship.cargo().getStackInSlot(mapped(slot));
                    }
                    @Override public void setStackInSlot(int slot, ItemStack stack) {
                        ship.cargo().setStackInSlot(mapped(slot), stack);
                    }
                    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                        return ship.cargo().insertItem(mapped(slot), stack, simulate);
                    }
                    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                        return ship.cargo().extractItem(mapped(slot), amount, simulate);
                    }
                    @Override public int getSlotLimit(int slot) {
                        return ship.cargo().getSlotLimit(mapped(slot));
                    }
                    // Accepts any item in every cargo slot; insertion limits still come from the
                    // ship's cargo through getSlotLimit and insertItem.
                    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
                };

        // Equipment slots are indices 0 to 5, stacked in one column at x 144, starting at y 18.
        for (int slot = 0; slot < EQUIPMENT_SLOTS; slot++) {
            addSlot(new SlotItemHandler(equipment, slot, 144, 18 + slot * 18));
        }
        // Cargo slots are indices 6 to 23, in three columns by six rows on the left.
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 3; column++) {
                addSlot(new SlotItemHandler(cargo, column + row * 3,
                        8 + column * 18, 18 + row * 18));
            }
        }
        // Main player inventory goes into menu indices 24 to 50, using player inventory slots 9 to
        // 35.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9,
                        8 + column * 18, 132 + row * 18));
            }
        }
        // The hotbar, player slots 0 to 8, becomes menu indices 51 to 59.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 190));
        }
    }

    public int shipLevel() { return progressionData.get(0); }
    public int cargoPage() { return logisticsData.get(0); }
    /**
     * Gives at least one page even before the client has received the page count.
     */
    public int cargoPages() { return Math.max(1, logisticsData.get(1)); }
    public boolean autoPump() { return logisticsData.get(2) != 0; }

    /**
     * Clamps the page before syncing, so a cargo that shrinks does not leave the view past its
     * last page. Example: pages drops from 3 to 2 while on page 2, so the page becomes 1.
     */
    @Override public void broadcastChanges() {
        if (ship != null) {
            selectedPage = Math.min(selectedPage, ship.cargo().pages() - 1);
        }
        super.broadcastChanges();
    }
    public int shipExperience() { return progressionData.get(1); }
    /**
     * Example: at level 5, the next level needs (5 + 1) * 20 = 120 experience.
     */
    public int experienceForNextLevel() { return (shipLevel() + 1) * 20; }
    public boolean isMarried() { return progressionData.get(2) != 0; }
    /** Current HP, rounded to whole points. */
    public int shipHealth() { return progressionData.get(3); }
    public int shipMaxHealth() { return progressionData.get(4); }
    public int foodSaturation() { return progressionData.get(5); }
    public int maximumFoodSaturation() { return progressionData.get(6); }
    /** True when auto-collection is enabled for this ship. */
    public boolean isAutoCollectionEnabled() { return progressionData.get(7) != 0; }
    public boolean isRingEffectEnabled() { return progressionData.get(RING_DATA) != 0; }
    public int morale() { return progressionData.get(8); }
    /**
     * Axes outside 0 to 5 read as 0; axes 0 to 5 map to data indices 9 to 14.
     */
    public int modernizationLevel(int axis) {
        return axis >= 0 && axis < 6 ? progressionData.get(9 + axis) : 0;
    }
    public ShipWorkMode workMode() {
        // Index 15 carries the work mode's ordinal, decoded back through ShipWorkMode.byId.
        return ShipWorkMode.byId(progressionData.get(15));
    }
    public boolean isRiggingVisible() { return progressionData.get(16) != 0; }
    public int hatStyle() { return progressionData.get(17); }
    public ShipTaskSettings taskSettings() {
        return new ShipTaskSettings(wide(TASK_DATA));
    }
    public int modelDisplayState() {
        // Masks to 16 bits because the server sends the raw display state in a single slot.
        return progressionData.get(MODEL_DATA) & 0xFFFF;
    }
    public int modelSettingCount() {
        // Clamps the synced count to the range 0 to 16.
        return Math.max(0, Math.min(16, progressionData.get(MODEL_DATA + 1)));
    }
    public boolean supportsHatStyles() { return progressionData.get(18) != 0; }
    public boolean isArmorVisible() { return progressionData.get(19) != 0; }
    public boolean supportsArmorVisibility() { return progressionData.get(20) != 0; }
    public boolean isPvpPriorityEnabled() { return progressionData.get(21) != 0; }
    public boolean isAntiAirEnabled() { return progressionData.get(22) != 0; }
    public boolean isAntiSubEnabled() { return progressionData.get(23) != 0; }
    public int grudge() { return wide(24); }
    public double attribute(int index) {
        // Attributes travel as rounded hundredths split over two slots, so dividing by 100
        // restores two decimals. Out-of-range indices give 0.0.
        return index >= 0 && index < ATTRIBUTE_COUNT
                ? wide(ATTRIBUTE_DATA + index * 2) / 100.0 : 0.0;
    }

    public int modernizationLimit() {
        // Never below 1, including on a client that has not synced yet.
        return Math.max(1, progressionData.get(EXTRA_DATA));
    }

    public int lightAircraft() { return progressionData.get(EXTRA_DATA + 1); }
    public int heavyAircraft() { return progressionData.get(EXTRA_DATA + 2); }
    public int kills() { return wide(KILLS_DATA); }
    public PlayableShipEntity shipEntity() { return ship; }
    public ShipBehaviorSettings behaviorSettings() { return ShipBehaviorSettings.unpack(wide(BEHAVIOR_DATA)); }
    /**
     * Works only on the server, for a player who passes stillValid, with a known setting whose
     * value that setting accepts. It stores a copy of the behavior settings with that one entry
     * changed and returns whether it applied.
     */
    public boolean setBehaviorSetting(Player player, int setting, int value) {
        ShipBehaviorSettings.Setting kind = ShipBehaviorSettings.Setting.byId(setting);
        if (player.level().isClientSide() || !stillValid(player) || kind == null
                || !kind.accepts(value)) {
            return false;
        }
        ship.setBehaviorSettings(ship.behaviorSettings().with(kind, value));
        return true;
    }

    public int rationLevel() { return progressionData.get(RATION_DATA); }
    /**
     * The server sends index + 1, so an index of -1 arrives as 0 and reads back as -1; unsynced
     * data also reads as -1.
     */
    public int formation() { return progressionData.get(FORMATION_DATA) - 1; }
    public boolean hasAircraft() { return ship != null && ship instanceof CarrierShipEntity; }
    public int lightAmmo() { return wide(26); }
    public int heavyAmmo() { return wide(28); }
    /** Joins two synced 16-bit halves (low, high) back into one int. */
    private int wide(int index) {
        // Example: grudge 70000 is sent as low 4464 and high 1, and 4464 | (1 << 16) gives back
        // 70000.
        return (progressionData.get(index) & 0xFFFF)
                | ((progressionData.get(index + 1) & 0xFFFF) << 16);
    }
    public String workModeTranslationKey() {
        // Builds the key from the lower-cased enum name, so renaming a work mode changes the
        // translation key it needs.
        return "gui.shincolle.ship_equipment.work_mode."
                + workMode().name().toLowerCase(Locale.ROOT);
    }

    public String moraleTranslationKey() {
        return "gui.shincolle.ship_equipment.morale."
                + ShipMorale.state(morale()).name().toLowerCase(Locale.ROOT);
    }

    public boolean isAtLevelCap() {
        // The level cap is 150 for a married ship and 100 otherwise.
        int cap = isMarried()
                ? 150
                : 100;
        return shipLevel() >= cap;
    }

    /**
     * Live server view that recomputes every value from the ship each time it is read; with no
     * ship every index reads 0, and set is a no-op. Vanilla syncs each data slot as a 16-bit
     * value, which is why 32-bit values are split into low and high halves.
     */
    private static ContainerData progressionData(PlayableShipEntity ship) {
        return new ContainerData() {
            @Override public int get(int index) {
                if (ship == null) return 0;
                return switch (index) {
                    case 0 -> ship.getShipLevel();
                    case 1 -> ship.getShipExperience();
                    case 2 -> ship.isMarried() ? 1 : 0;
                    case 3 -> Math.round(ship.getHealth());
                    case 4 -> Math.round(ship.getMaxHealth());
                    case 5 -> ship.foodState().saturation();
                    case 6 -> ship.foodState().maximum();
                    case 7 -> ship.isAutoCollectionEnabled() ? 1 : 0;
                    case 8 -> ship.getMorale();
                    // Data index minus 9 picks the modernization axis in enum order.
                    case 9, 10, 11, 12, 13, 14 -> ship.modernizationLevel(
                            ShipModernization.Axis.values()[index - 9]);
                    case 15 -> ship.workMode().ordinal();
                    case 16 -> ship.isRiggingVisible() ? 1 : 0;
                    case 17 -> ship.hatStyle();
                    case 18 -> ship.supportsHatStyles() ? 1 : 0;
                    case 19 -> ship.isArmorVisible() ? 1 : 0;
                    case 20 -> ship.supportsArmorVisibility() ? 1 : 0;
                    case 21 -> ship.isPvpPriorityEnabled() ? 1 : 0;
                    case 22 -> ship.isAntiAirEnabled() ? 1 : 0;
                    case 23 -> ship.isAntiSubEnabled() ? 1 : 0;
                    case 24 -> ship.getGrudge() & 0xFFFF;
                    case 25 -> ship.getGrudge() >>> 16;
                    case 26 -> ship.getAmmo() & 0xFFFF;
                    case 27 -> ship.getAmmo() >>> 16;
                    case 28 -> ship.getHeavyAmmo() & 0xFFFF;
                    case 29 -> ship.getHeavyAmmo() >>> 16;
                    // Covers the 42 attribute slots, two per attribute.
                    case 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
                            42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
                            54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
                            66, 67, 68, 69, 70, 71 -> {
                        // Example: index 33 gives attribute (33 - 30) / 2 = 1, and since 3 is odd
                        // it sends the high half. A value of 12.345 becomes 1235 hundredths after
                        // Math.round, so the low half is 1235 and the high half is 0.
                        int attribute = (index - ATTRIBUTE_DATA) / 2;
                        // Math.min caps huge values at Integer.MAX_VALUE before the cast to int.
                        int hundredths = (int) Math.min(Integer.MAX_VALUE,
                                Math.round(ship.attributesSnapshot()
                                        .value(attribute) * 100.0));
                        yield (index - ATTRIBUTE_DATA) % 2 == 0
                                ? hundredths & 0xFFFF : hundredths >>> 16;
                    }
                    case KILLS_DATA -> ship.kills() & 0xFFFF;
                    case KILLS_DATA + 1 -> ship.kills() >>> 16;
                    case RATION_DATA -> ship.autoRationLevel();
                    // Shifted by one so the decoding in formation() can subtract it again.
                    case FORMATION_DATA -> ship.currentFormationIndex() + 1;
                    case BEHAVIOR_DATA -> ship.behaviorSettings().packed() & 0xFFFF;
                    case BEHAVIOR_DATA + 1 -> ship.behaviorSettings().packed() >>> 16;
                    case MODEL_DATA -> ship.modelDisplayState();
                    // The number of model toggles depends on the ship definition's legacy class
                    // id; the same count bounds the model-bit buttons.
                    case MODEL_DATA + 1 -> ShipModelSettings.count(ship.definition()
                            .legacyClassId());
                    case TASK_DATA -> ship.taskSettings().packed() & 0xFFFF;
                    case TASK_DATA + 1 -> ship.taskSettings().packed() >>> 16;
                    case EXTRA_DATA -> ShipModernization.maximumLevel();
                    // Non-carrier ships report 0 ready light and heavy aircraft.
                    case EXTRA_DATA + 1 ->
                            ship instanceof CarrierShipEntity carrier
                                    ? carrier.aircraft().ready() : 0;
                    case EXTRA_DATA + 2 ->
                            ship instanceof CarrierShipEntity carrier
                                    ? carrier.heavyAircraft().ready() : 0;
                    case RING_DATA -> ship.isRingEffectEnabled() ? 1 : 0;
                    default -> 0;
                };
            }

            @Override public void set(int index, int value) { }
            @Override public int getCount() { return DATA_COUNT; }
        };
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires a live ship owned by this player, within a squared distance: 128 * 128 = 16384
        // for remote access, otherwise the square of the configured menu distance.
        return ship != null && ship.isAlive()
                && player.getUUID().equals(ship.getOwnerUUID())
                && player.distanceToSqr(ship) < (remoteAccess
                ? 128.0 * 128.0
                : Math.pow(ShipPresentationConfig.menuDistance(), 2.0));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Every button goes through the same ownership and distance check, which also rules out a
        // null ship for the branches below.
        if (!stillValid(player)) return false;
        switch (id) {
            case BUTTON_TOGGLE_AUTO_COLLECTION -> {
                ship.setAutoCollectionEnabled(!ship.isAutoCollectionEnabled());
                return true;
            }
            case BUTTON_CYCLE_WORK_MODE -> {
                ship.cycleWorkMode();
                return true;
            }
            case BUTTON_TOGGLE_RIGGING -> {
                ship.toggleRiggingVisibility();
                return true;
            }
            case BUTTON_CYCLE_HAT -> {
                if (!ship.supportsHatStyles()) return false;
                ship.cycleHatStyle();
                return true;
            }
            case BUTTON_TOGGLE_ARMOR -> {
                if (!ship.supportsArmorVisibility()) return false;
                ship.toggleArmorVisibility();
                return true;
            }
            case BUTTON_TOGGLE_PVP_PRIORITY -> {
                ship.setPvpPriorityEnabled(!ship.isPvpPriorityEnabled());
                return true;
            }
            case BUTTON_TOGGLE_ANTI_AIR -> {
                ship.setAntiAirEnabled(!ship.isAntiAirEnabled());
                return true;
            }
            case BUTTON_TOGGLE_ANTI_SUB -> {
                ship.setAntiSubEnabled(!ship.isAntiSubEnabled());
                return true;
            }
            // Page moves end in broadcastChanges so the new page and the contents of the remapped
            // cargo slots go out at once.
            case BUTTON_PREVIOUS_PAGE -> {
                selectedPage = Math.max(0, selectedPage - 1);
                broadcastChanges();
                return true;
            }
            case BUTTON_NEXT_PAGE -> {
                // Stops at the last page, pages - 1.
                selectedPage = Math.min(ship.cargo().pages() - 1, selectedPage + 1);
                broadcastChanges();
                return true;
            }
            case BUTTON_AUTO_PUMP -> {
                ship.logistics().setAutoPump(!ship.logistics().autoPump());
                return true;
            }
            case BUTTON_TIMEKEEPING -> {
                ship.setTimekeepingEnabled(!ship.timekeepingEnabled());
                return true;
            }
            case BUTTON_HELD_ITEMS -> {
                ship.setHeldItemsVisible(!ship.heldItemsVisible());
                return true;
            }
            case BUTTON_TOGGLE_RING_EFFECT -> {
                ship.setRingEffectEnabled(!ship.isRingEffectEnabled());
                return true;
            }
        }
        // Ids 20 to 27 jump straight to a page, clamped to the pages that exist; example: id 25
        // with three pages selects page 2.
        if (id >= BUTTON_SELECT_PAGE_BASE && id < BUTTON_SELECT_PAGE_BASE + 8) {
            selectedPage = Math.max(0, Math.min(ship.cargo().pages() - 1,
                    id - BUTTON_SELECT_PAGE_BASE));
            broadcastChanges();
            return true;
        }
        // Ids 31 to 35 set the ration level from 1 to 5; id 30 itself falls through.
        if (id > BUTTON_RATION_LEVEL_BASE && id <= BUTTON_RATION_LEVEL_BASE + 5) {
            ship.setAutoRationLevel(id - BUTTON_RATION_LEVEL_BASE);
            return true;
        }
        // Ids from 40 select a work mode by its id, one id per enum constant.
        if (id >= BUTTON_WORK_MODE_BASE
                && id < BUTTON_WORK_MODE_BASE + ShipWorkMode.values().length) {
            ship.setWorkMode(ShipWorkMode.byId(id - BUTTON_WORK_MODE_BASE));
            return true;
        }
        // Model and task bits are handled only on the server, so a client-side call returns false
        // here.
        if (player.level().isClientSide()) return false;
        // Each id toggles one model-display bit, offset from 50, within this ship's setting count.
        if (id >= BUTTON_MODEL_BIT_BASE
                && id < BUTTON_MODEL_BIT_BASE + ShipModelSettings.count(ship.definition()
                        .legacyClassId())) {
            ship.setModelDisplayState(ShipModelDisplayState.toggle(
                    ship.modelDisplayState(), id - BUTTON_MODEL_BIT_BASE));
            return true;
        }
        // Ids 70 to 90 toggle task bits 0 to 20; any other id is unknown and returns false.
        if (id < BUTTON_TASK_BIT_BASE || id >= BUTTON_TASK_BIT_BASE + 21) return false;
        ship.setTaskSettings(ship.taskSettings().toggle(id - BUTTON_TASK_BIT_BASE));
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Follows the vanilla shift-click contract: returns a copy of the stack it moved, or EMPTY
        // when nothing moved, which stops the caller's retry loop.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return result;

        ItemStack stack = slot.getItem();
        result = stack.copy();
        // Ship slots (0 to 23) unload into the player slots, filling from the end (hotbar first).
        // Player slots try equipment first, then cargo.
        if (index < SHIP_SLOTS) {
            if (!moveItemStackTo(stack, SHIP_SLOTS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved = moveItemStackTo(stack, 0, EQUIPMENT_SLOTS, false);
            if (!moved) moved = moveItemStackTo(stack, EQUIPMENT_SLOTS, SHIP_SLOTS, false);
            if (!moved) return ItemStack.EMPTY;
        }
        // Clears the source slot once it is emptied; otherwise marks it changed so the partial
        // move syncs.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}

/*
 * Runs scripted screenshot sessions from the client tick, with one mode picked from the
 * shincolle.clientProbe system property. Each mode advances a shared tick counter and fires its
 * actions at fixed tick offsets. World changes are queued on the integrated server thread through
 * server.execute, and screen or option changes on the client thread through mc.execute.
 * Screenshots are grabbed directly on the client tick, several ticks after the action they record.
 * Static state is shared between steps: origin is the pad center written at setup and read
 * afterwards, TYPES holds the ship types in a fixed order, and SHIPS holds the spawned ships in
 * that same order, so one index selects both. Each mode ends by stopping the client.
 */
package com.brirera.shincolle.testsupport;

import com.brirera.shincolle.client.screen.ShinColleConfigScreen;
import com.brirera.shincolle.config.ShinColleConfigs;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.init.ModCreativeTabs;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side screenshot probe, selected with {@code -Dshincolle.clientProbe=<mode>}. Each mode
 * drives a scripted scene by tick count, grabs screenshots into the game directory and then
 * stops the client.
 */
@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class ClientShipProbe {

    /** {@code ships} = every ship type in a ring, one screenshot per type, followed by the
     *  equipment, desk, config, block and creative-tab screens.
     */
    private static final boolean ENABLED = "ships".equals(System.getProperty("shincolle.clientProbe"));

    /** {@code effects} = every ShipLaserMessage kind, both sword sweeps and all cruiser skill /
     *  light-gun variants, sent from one ship toward one husk target, one screenshot each.
     */
    private static final boolean EFFECTS = "effects".equals(System.getProperty("shincolle.clientProbe"));

    /** {@code configmenu} = the config screens opened from the title screen, one per config file. */
    private static final boolean CONFIG_MENU = "configmenu".equals(System.getProperty("shincolle.clientProbe"));

    /** {@code multiplayer} = joined to a dedicated server: builds the scene with chat commands,
     *  screenshots the ships it sees, then uses the item in the first hotbar slot.
     */
    private static final boolean MULTIPLAYER = "multiplayer".equals(System.getProperty("shincolle.clientProbe"));

    /** {@code screens} = opens the block screens by block use and the item screens by item use,
     *  one screenshot each.
     */
    private static final boolean SCREENS = "screens".equals(System.getProperty("shincolle.clientProbe"));

    /** {@code combat} = four husk dummies on a flat pad, every ship type in an arc targeting
     *  them, and a screenshot every 30 ticks.
     */
    private static final boolean COMBAT = "combat".equals(System.getProperty("shincolle.clientProbe"));

    /** {@code ride} = rides a Battleship Hime and takes screenshots from third-person back,
     *  third-person front and first person. */
    private static final boolean RIDE = "ride".equals(System.getProperty("shincolle.clientProbe"));

    /**
     * Filled once by types() on the server thread during setup and empty until then, which keeps
     * the per-ship tick windows in tick() closed. Its order fixes each type's ring position, its
     * screenshot index and its slot in the combat arc.
     */
    private static final List<EntityType<? extends PlayableShipEntity>> TYPES = new ArrayList<>();
    /**
     * Ships spawned by setUp, combat or effects, appended in creation order, so in the ships mode
     * SHIPS.get(i) is the ship of TYPES.get(i). setUp does not clear it, so that pairing holds
     * only for a single setup per run.
     */
    private static final List<PlayableShipEntity> SHIPS = new ArrayList<>();
    /**
     * Counts only the ticks on which the active mode's preconditions hold: a world loaded with the
     * right kind of server, or no world at all for configmenu. Every schedule below is therefore
     * measured from the first such tick, not from client start.
     */
    private static int ticks;
    private static int shot;
    /**
     * Pad center: the player's block column moved to y=150. It is set in the mode's setup step and
     * read by every later placement and camera step, and it stays null until that setup has run on
     * the server.
     */
    private static BlockPos origin;

    /**
     * Holds only static members and is never instantiated.
     */
    private ClientShipProbe() {
    }

    /**
     * Every mode flag compares the same property value, so at most one of them is true, and the
     * order of the checks only decides which test runs first. With no property set, or an
     * unrecognised value, all flags are false and the handler returns at once.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (CONFIG_MENU) {
            configMenu();
            return;
        }
        if (MULTIPLAYER) {
            multiplayer();
            return;
        }
        if (RIDE) {
            ride();
            return;
        }
        if (SCREENS) {
            screens();
            return;
        }
        if (EFFECTS) {
            effects();
            return;
        }
        if (COMBAT) {
            combat();
            return;
        }
        if (!ENABLED) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Waits for a world and a local player, and ticks does not advance while loading, so tick
        // 60 comes sixty ticks after the player first exists.
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Only runs with an integrated server.
        var server = mc.getSingleplayerServer();
        // Each get(0) below takes the first listed server player, which in an integrated world is
        // the local player.
        if (server == null) {
            return;
        }
        ticks++;

        // Spawn the ring, then look down at it from behind and above.
        if (ticks == 60) {
            // Queued on the server thread rather than run at once, so TYPES, SHIPS and origin are
            // filled shortly after this tick. The ring loop starting at tick 100 leaves a margin
            // for that.
            server.execute(() -> setUp(server.getPlayerList().getPlayers().get(0)));
        }
        if (ticks == 70) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                // Ten blocks up and 16 blocks toward negative z from the pad center, outside the
                // radius-8 ring, so the eye looks down across the whole ring for the overview
                // grab.
                player.teleportTo(origin.getX() + 0.5, origin.getY() + 10, origin.getZ() - 16.5);
                player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(origin));
            });
        }
        // Overview of the whole ring.
        if (ticks == 95) {
            // Taken 25 ticks after the camera move, which leaves time for the new position to
            // reach the client and be rendered.
            Screenshot.grab(mc.gameDirectory, "probe-ships-overview.png", mc.getMainRenderTarget(),
                    message -> {});
        }
        // Each ship gets a 20-tick window: the camera moves at offset 0 and the frame is grabbed
        // at offset 17. With ten types the windows cover ticks 100 to 299; ship 2, for example, is
        // faced at tick 140 and shot at tick 157.
        int perShip = 20;
        if (ticks >= 100 && ticks < 100 + perShip * TYPES.size() && (ticks - 100) % perShip == 0) {
            int index = (ticks - 100) / perShip;
            // Stand just outside the ship and look at it.
            server.execute(() -> face(server.getPlayerList().getPlayers().get(0), index));
        }
        // Offset perShip - 3 grabs three ticks before the next window's move, which gives the
        // teleport 17 ticks to reach the client.
        if (ticks >= 100 && ticks < 100 + perShip * TYPES.size() && (ticks - 100) % perShip == perShip - 3) {
            int index = (ticks - 100) / perShip;
            // Log the camera and what the client sees, then grab the frame.
            Camera cam = mc.gameRenderer.getMainCamera();
            // Lists the ships within 40 blocks as the client world knows them. The log shows
            // whether the ships have synced and reports the position and box size of the first
            // one.
            java.util.List<com.brirera.shincolle.entity.PlayableShipEntity> clientShips = mc.level.getEntitiesOfClass(
                    com.brirera.shincolle.entity.PlayableShipEntity.class, mc.player.getBoundingBox().inflate(40));
            LogUtils.getLogger().info(
                    "PROBE cam {} yaw {} pitch {} roll? clientShips {} first {}", cam.getPosition(),
                    mc.player.getYRot(), mc.player.getXRot(), clientShips.size(),
                    clientShips.isEmpty() ? null
                            : clientShips.get(0).position() + " scale/dims "
                                    + clientShips.get(0).getBbWidth() + "x"
                                    + clientShips.get(0).getBbHeight());
            final int grabbed = index;
            // The file name joins the two-digit window index with the registry path of that type,
            // so the images sort in TYPES order.
            Screenshot.grab(mc.gameDirectory,
                    "probe-ships-%02d-%s.png".formatted(grabbed,
                            BuiltInRegistries.ENTITY_TYPE.getKey(TYPES.get(grabbed)).getPath()),
                    mc.getMainRenderTarget(), message -> {});
        }

        // ---- second act: the interactive screens ----
        int act2 = 100 + perShip * TYPES.size() + 10;
        // act2 falls ten ticks after the last ship window, at 310 with ten types. It is recomputed
        // each tick from TYPES.size(), so it reaches that value only once types() has run. Each
        // screen step below is opened, grabbed 20 ticks later and closed about five ticks after
        // the grab.
        if (ticks == act2) {
            // Ship equipment screen: sneak-interact with the first ship on the server side.
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                // Uses the first ship of the ring; the player is placed 1.5 blocks toward positive
                // z of it before the direct interact call.
                PlayableShipEntity ship = SHIPS.get(0);
                player.teleportTo(ship.getX(), ship.getY(), ship.getZ() + 1.5);
                // The shift flag is set only around the interact call and cleared right after it,
                // so later steps run with the player standing normally. The logged menu class
                // shows whether a container menu opened.
                player.setShiftKeyDown(true);
                var result = ship.interact(player, net.minecraft.world.InteractionHand.MAIN_HAND);
                player.setShiftKeyDown(false);
                LogUtils.getLogger()
                        .info("PROBE menu open result={} menu={}", result, player.containerMenu.getClass().getSimpleName());
            });
        }
        if (ticks == act2 + 20) {
            // Logs the class of the screen the client has open, or null if no screen arrived.
            shoot(mc, "equipment", "ship equipment screen " + (mc.screen == null ? null : mc.screen.getClass().getSimpleName()));
        }
        if (ticks == act2 + 25) {
            // Closing the container on the server player also closes it on the client, so the next
            // step starts with no menu open.
            server.execute(() -> server.getPlayerList().getPlayers().get(0).closeContainer());
        }
        // Desk radar: in hand, use.
        if (ticks == act2 + 40) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                // Replaces the main-hand stack with a fresh desk radar and calls ItemStack.use on
                // the server, the call a right-click would reach, without any client input.
                player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(ModItems.DESK_RADAR.get()));
                var result = player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND)
                        .use(player.level(), player, net.minecraft.world.InteractionHand.MAIN_HAND);
                LogUtils.getLogger().info("PROBE desk radar result={} menu={}",
                        result.getResult(), player.containerMenu.getClass().getSimpleName());
            });
        }
        if (ticks == act2 + 60) {
            shoot(mc, "desk", "desk screen");
        }
        if (ticks == act2 + 65) {
            server.execute(() -> server.getPlayerList().getPlayers().get(0).closeContainer());
        }
        // Config screen.
        if (ticks == act2 + 80) {
            // Opened purely on the client; the +105 step removes it again by setting the screen to
            // null.
            mc.execute(() -> mc.setScreen(new ShinColleConfigScreen(null)));
        }
        if (ticks == act2 + 100) {
            shoot(mc, "config", "config screen");
        }
        if (ticks == act2 + 105) {
            mc.execute(() -> mc.setScreen(null));
        }
        // Every shincolle block, in a grid in front of the player.
        if (ticks == act2 + 120) {
            // Places the mod's blocks near the pad and moves the player to view them; the grab
            // waits 30 ticks for the blocks to sync and render.
            server.execute(() -> placeBlocks(server.getPlayerList().getPlayers().get(0)));
        }
        if (ticks == act2 + 150) {
            shoot(mc, "blocks", "blocks");
        }
        // Creative inventory on the shincolle tab, at three scroll positions.
        if (ticks == act2 + 170) {
            // Built on the client thread and switched to the mod tab there, with no server round
            // trip.
            mc.execute(() -> openCreativeTab(mc, 0.0F));
        }
        if (ticks == act2 + 190) {
            shoot(mc, "creative-0", "creative tab 0");
        }
        if (ticks == act2 + 195) {
            // Changes only the scroll position, and needs the creative screen opened at +170 to
            // still be the current screen.
            mc.execute(() -> scrollCreative(mc, 0.5F));
        }
        if (ticks == act2 + 215) {
            shoot(mc, "creative-1", "creative tab 1");
        }
        if (ticks == act2 + 220) {
            mc.execute(() -> scrollCreative(mc, 1.0F));
        }
        if (ticks == act2 + 240) {
            shoot(mc, "creative-2", "creative tab 2");
        }
        if (ticks == act2 + 260) {
            // With ten types this is tick 570, the end of the ships run.
            mc.stop();
        }
    }

    /**
     * Opens each GUI in turn on a cleared pad: block screens by using the placed block, item
     * screens (fleet command, recipe paper) by using the item in hand, with a screenshot while
     * each one is open.
     */
    private static void screens() {
        Minecraft mc = Minecraft.getInstance();
        // Needs an integrated server, because each step acts on the server-side player.
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }
        var server = mc.getSingleplayerServer();
        ticks++;
        // gallery: <label, server-side opener> — labels double as screenshot suffixes
        record Step(String name, Consumer<ServerPlayer> open) {
        }
        // Rebuilt on every tick from the same fixed entries, so a given tick offset always selects
        // the same step: four block steps first, then two item steps.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        for (var shot : java.util.List.of(
                java.util.Map.entry("small-shipyard", com.brirera.shincolle.init.ModBlocks.SMALL_SHIPYARD),
                java.util.Map.entry("crane", com.brirera.shincolle.init.ModBlocks.CRANE),
                java.util.Map.entry("volcano-core", com.brirera.shincolle.init.ModBlocks.VOLCANO_CORE),
                java.util.Map.entry("admiral-desk", com.brirera.shincolle.init.ModBlocks.ADMIRAL_DESK))) {
            var host = shot.getValue();
            steps.add(new Step(shot.getKey(), p -> {
                var level = p.serverLevel();
                // Every block step places its block on the same spot, three blocks along x and
                // along z from the pad center, replacing the previous step's block.
                var at = origin.offset(3, 0, 3);
                level.setBlockAndUpdate(at, host.get().defaultBlockState());
                // Reads back the state the level actually stored, and the use call below acts on
                // that state.
                var state = level.getBlockState(at);
                // use the block as an empty-handed right-click would
                var result = state.useWithoutItem(level, p, new net.minecraft.world.phys.BlockHitResult(
                        Vec3.atCenterOf(at), net.minecraft.core.Direction.UP, at, false));
                LogUtils.getLogger().info("PROBE screens {} use={} menu={}",
                        shot.getKey(), result, p.containerMenu.getClass().getSimpleName());
            }));
        }
        for (var shot : java.util.List.of(
                java.util.Map.entry("fleet-command", com.brirera.shincolle.init.ModItems.FLEET_COMMAND),
                java.util.Map.entry("recipe-paper", com.brirera.shincolle.init.ModItems.RECIPE_PAPER))) {
            var host = shot.getValue();
            steps.add(new Step(shot.getKey(), p -> {
                // Item steps give the player a fresh stack in the main hand and use it directly;
                // the player stays where setup placed them.
                p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(host.get()));
                var result = p.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND)
                        .use(p.level(), p, net.minecraft.world.InteractionHand.MAIN_HAND);
                LogUtils.getLogger().info("PROBE screens {} use={} menu={}",
                        shot.getKey(), result.getResult(), p.containerMenu.getClass().getSimpleName());
            }));
        }

        // Stone floor at y=150 with cleared air above it.
        if (ticks == 60) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                var level = player.serverLevel();
                // Takes the player's column at y=150, so the pad height does not depend on the
                // surrounding terrain.
                origin = player.blockPosition().atY(150);
                // 6000 is midday in the day cycle, so each run starts with the same lighting.
                level.setDayTime(6000);
                // Builds a 13 by 13 stone floor at y=149 with seven layers of air above it (y=150
                // to 156), so nothing hides the block placed at +3, +3.
                for (int x = -6; x <= 6; x++) {
                    for (int z = -6; z <= 6; z++) {
                        level.setBlockAndUpdate(origin.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                        for (int y = 0; y <= 6; y++) {
                            level.setBlockAndUpdate(origin.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                        }
                    }
                }
                player.setGameMode(GameType.CREATIVE);
                // Centered on the middle block of the pad, standing on the stone.
                player.teleportTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
            });
        }

        // Six steps, 40 ticks apart: each opens at offset 0, is grabbed at 25 and closed at 30.
        // The run covers ticks 100 to 339 and stops at 350.
        int first = 100;
        int stride = 40;
        if (ticks >= first && ticks < first + stride * steps.size() && (ticks - first) % stride == 0) {
            var step = steps.get((ticks - first) / stride);
            server.execute(() -> step.open().accept(server.getPlayerList().getPlayers().get(0)));
        }
        // Grab while the screen is open, before it is closed at offset 30.
        if (ticks >= first && ticks < first + stride * steps.size() && (ticks - first) % stride == 25) {
            var step = steps.get((ticks - first) / stride);
            shoot(mc, "screen-" + step.name(), step.name());
        }
        if (ticks >= first && ticks < first + stride * steps.size() && (ticks - first) % stride == 30) {
            server.execute(() -> server.getPlayerList().getPlayers().get(0).closeContainer());
        }
        if (ticks == first + stride * steps.size() + 10) {
            mc.stop();
        }
    }

    /**
     * Effect gallery: each step sends one effect message from a no-AI ship toward a no-AI husk
     * target, and a screenshot is taken a few ticks later.
     */
    private static void effects() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }
        // Needs the integrated server, since both the scene and the messages are produced on the
        // server side.
        var server = mc.getSingleplayerServer();
        ticks++;
        // (e.get(0)=ship, e.get(1)=target, captured when the message is sent on the server)
        record Step(String name, java.util.function.BiConsumer<ServerPlayer, java.util.List<LivingEntity>> send) {
        }
        // Rebuilt each tick like the screens list, with its order fixed by the enum orders: every
        // laser kind, the two sweeps, every skill effect, then every gun effect.
        java.util.List<Step> steps = new java.util.ArrayList<>();
        for (var kind : com.brirera.shincolle.particle.ShipLaser.Kind.values()) {
            // The entity list passed in is always ship first and target second, so each laser runs
            // from the ship to the husk.
            steps.add(new Step("laser-" + kind, (p, e) -> com.brirera.shincolle.network.ShinColleNetwork.sendTo(p,
                    new com.brirera.shincolle.network.ShipLaserMessage(kind,
                            e.get(0).getId(), e.get(0).getUUID(),
                            e.get(1).getId(), e.get(1).getUUID(), 1.0))));
        }
        // The two sweeps differ only in the first boolean, and both reference only the ship.
        steps.add(new Step("sweep-h", (p, e) -> com.brirera.shincolle.network.ShinColleNetwork.sendTo(p,
                new com.brirera.shincolle.network.SwordSweepMessage(e.get(0).getId(), e.get(0).getUUID(), true, true))));
        steps.add(new Step("sweep-v", (p, e) -> com.brirera.shincolle.network.ShinColleNetwork.sendTo(p,
                new com.brirera.shincolle.network.SwordSweepMessage(e.get(0).getId(), e.get(0).getUUID(), false, true))));
        for (var fx : com.brirera.shincolle.particle.CruiserSkillVisuals.Effect.values()) {
            // Starts one block above the ship's feet and carries a vector of length 4 from ship
            // toward target; with the target seven blocks along +z this is (0, 0, 4).
            steps.add(new Step("skill-" + fx, (p, e) -> com.brirera.shincolle.network.ShinColleNetwork.sendTo(p,
                    new com.brirera.shincolle.network.CruiserSkillEffectMessage(fx, e.get(0).getId(), e.get(0).getUUID(),
                            e.get(0).position().add(0, 1, 0),
                            e.get(1).position().subtract(e.get(0).position()).normalize().scale(4)))));
        }
        for (var gun : com.brirera.shincolle.particle.LightGunBurst.Effect.values()) {
            // Starts 1.2 blocks above the ship with a unit direction toward the target, which is
            // (0, 0, 1) in this layout.
            steps.add(new Step("gun-" + gun, (p, e) -> com.brirera.shincolle.network.ShinColleNetwork.sendTo(p,
                    new com.brirera.shincolle.network.LightGunEffectMessage(gun, e.get(0).position().add(0, 1.2, 0),
                            e.get(1).position().subtract(e.get(0).position()).normalize(),
                            new net.minecraft.world.phys.Vec3(0.6, 1.8, 0.6), 0.0F))));
        }

        if (ticks == 60) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                var level = player.serverLevel();
                origin = player.blockPosition().atY(150);
                level.setDayTime(6000);
                // Discards every non-player entity within 60 blocks of the pad center before the
                // scene is built.
                level.getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(origin).inflate(60),
                        e -> !(e instanceof Player)).forEach(Entity::discard);
                // Builds a 25 by 25 stone floor at y=149 with air from y=150 to 158.
                for (int x = -12; x <= 12; x++) {
                    for (int z = -12; z <= 12; z++) {
                        level.setBlockAndUpdate(origin.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                        for (int y = 0; y <= 8; y++) {
                            level.setBlockAndUpdate(origin.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                        }
                    }
                }
                player.setGameMode(GameType.CREATIVE);
                // Flying keeps the player at the teleport height instead of dropping onto the pad.
                player.getAbilities().mayfly = true;
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                // one waiting no-AI ship and one no-AI husk target with a huge health pool
                TenryuuEntity ship = ModEntities.TENRYUU.get().create(level);
                ship.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
                ship.setNoAi(true);
                ship.setOrderedToWait(true);
                level.addFreshEntity(ship);
                var target = net.minecraft.world.entity.EntityType.HUSK.create(level);
                // Placed seven blocks from the ship along +z, inside the 20-block search used each
                // time a step is sent.
                target.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 7.5);
                target.setNoAi(true);
                target.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(100000);
                target.setHealth(100000);
                level.addFreshEntity(target);
                // off to the side, looking at the space between ship and target
                player.teleportTo(origin.getX() + 7.5, origin.getY() + 2, origin.getZ() + 4.5);
                player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(origin.offset(0, 1, 4)));
                // SHIPS holds only this ship, so each send reads it with get(0).
                SHIPS.clear();
                SHIPS.add(ship);
                LogUtils.getLogger().info("PROBE effects set up, {} steps", steps.size());
            });
        }
        if (ticks == 62) {
            // Hides the HUD two ticks after the setup was queued, well before the first grab at
            // tick 106.
            mc.execute(() -> mc.options.hideGui = true);
        }

        // Each step is sent on the server, then shot a few ticks in; the HUD is hidden so the
        // grabs show only the scene.
        int first = 100;
        // Each step gets 24 ticks, sent at offset 0 and grabbed at offset 6, so short-lived
        // effects are still on screen. With S steps the run stops at tick 110 + 24 * S.
        int stride = 24;
        if (ticks >= first && ticks < first + stride * steps.size() && (ticks - first) % stride == 0) {
            var step = steps.get((ticks - first) / stride);
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                PlayableShipEntity ship = SHIPS.get(0);
                // Looks up the husk again on every send instead of keeping a reference. It takes
                // the first husk within 20 blocks of the ship's box and throws if none is found.
                LivingEntity target = ship.level().getEntitiesOfClass(
                        net.minecraft.world.entity.monster.Husk.class,
                        ship.getBoundingBox().inflate(20)).get(0);
                step.send().accept(player, java.util.List.of(ship, target));
            });
        }
        if (ticks >= first && ticks < first + stride * steps.size() && (ticks - first) % stride == 6) {
            var step = steps.get((ticks - first) / stride);
            shoot(mc, "fx-" + step.name(), step.name());
        }
        if (ticks == first + stride * steps.size() + 10) {
            mc.stop();
        }
    }

    /**
     * Riding views: summon a Battleship Hime owned by the player, summon its rigging, mount it
     * on the server, then grab third-person back, third-person front and first-person shots.
     */
    private static void ride() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }
        var server = mc.getSingleplayerServer();
        ticks++;
        if (ticks == 60) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                var level = player.serverLevel();
                origin = player.blockPosition().atY(150);
                level.setDayTime(6000);
                level.getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(origin).inflate(60),
                        e -> !(e instanceof Player)).forEach(Entity::discard);
                for (int x = -12; x <= 12; x++) {
                    for (int z = -12; z <= 12; z++) {
                        level.setBlockAndUpdate(origin.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                        for (int y = 0; y <= 8; y++) {
                            level.setBlockAndUpdate(origin.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                        }
                    }
                }
                player.setGameMode(GameType.CREATIVE);
                player.teleportTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
                // Spawned three blocks along +z from the player and owned by them; its rigging is
                // summoned only after the ship has been added to the level.
                BattleshipHimeEntity ship = ModEntities.BATTLESHIP_HIME.get().create(level);
                ship.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 3.5);
                ship.setOwnerUUID(player.getUUID());
                level.addFreshEntity(ship);
                ship.summonRigging();
                // The force flag makes startRiding bypass the canRide and canAddPassenger checks.
                // The logged result and both Y values show whether the mount took and where the
                // rider sits.
                boolean mounted = player.startRiding(ship, true);
                LogUtils.getLogger().info(
                        "PROBE ride mounted={} vehicle={} riderY={} shipY={}", mounted, player.getVehicle(),
                        player.getY(), ship.getY());
            });
        }
        if (ticks == 62) {
            mc.execute(() -> {
                mc.options.hideGui = true;
                // Starts in third-person back view with the HUD hidden, ready for the first grab.
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            });
        }
        // What the client sees of the mount just before the first grab.
        if (ticks == 118) {
            LogUtils.getLogger().info("PROBE ride client vehicle={} pos={} invisible={} passengers={}",
                    mc.player.getVehicle(), mc.player.position(), mc.player.isInvisible(),
                    mc.player.getVehicle() == null ? null : mc.player.getVehicle().getPassengers());
        }
        // Each camera switch is followed by about 28 ticks before its grab: back view at 120,
        // front at 150, first person at 180, then stop at 190.
        if (ticks == 120) {
            shoot(mc, "ride-back", "ride back");
        }
        if (ticks == 122) {
            mc.execute(() -> mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
        }
        if (ticks == 150) {
            shoot(mc, "ride-front", "ride front");
        }
        if (ticks == 152) {
            mc.execute(() -> mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON));
        }
        if (ticks == 180) {
            shoot(mc, "ride-first", "ride first");
        }
        if (ticks == 190) {
            mc.stop();
        }
    }

    /**
     * Opens the config screen for each of the three config files, with no world loaded, and
     * screenshots each one.
     */
    private static void configMenu() {
        Minecraft mc = Minecraft.getInstance();
        // only while no world is loaded and no loading overlay is shown
        if (mc.level == null && mc.getOverlay() == null) {
            // ticks advances only while the title screen is showing, so the schedule starts sixty
            // title-screen ticks after loading ends.
            ticks++;
            // Three files at 40-tick steps: each opens at 60, 100 and 140 and is grabbed 20 ticks
            // later at 80, 120 and 160; the run stops at 190.
            java.util.List<String> pages = java.util.List.of("shincolle-team-server.toml",
                    "shincolle-visual-client.toml", "shincolle-materials-common.toml");
            if (ticks >= 60 && ticks < 60 + 40 * pages.size() && (ticks - 60) % 40 == 0) {
                String file = pages.get((ticks - 60) / 40);
                mc.execute(() -> {
                    try {
                        // Looks up the two-argument constructor that takes a parent screen and a
                        // ModConfig, makes it accessible, and passes it the current screen and the
                        // config found for the file name. A failure is only logged, and the grab
                        // for that page still runs.
                        var ctor = ShinColleConfigScreen.class.getDeclaredConstructor(net.minecraft.client.gui.screens.Screen.class,
                                net.neoforged.fml.config.ModConfig.class);
                        ctor.setAccessible(true);
                        mc.setScreen(ctor.newInstance(mc.screen, ShinColleConfigs.byFileName(file)));
                    } catch (ReflectiveOperationException e) {
                        LogUtils.getLogger().error("PROBE config screen failed", e);
                    }
                });
            }
            if (ticks >= 60 && ticks < 60 + 40 * pages.size() && (ticks - 60) % 40 == 20) {
                String file = pages.get((ticks - 60) / 40);
                // The file name without .toml becomes the label, for example
                // configmenu-shincolle-visual-client.
                shoot(mc, "configmenu-" + file.replace(".toml", ""), file);
            }
            if (ticks == 60 + 40 * pages.size() + 10) {
                mc.stop();
            }
        }
    }

    /**
     * Dedicated-server run as a remote client: checks that the mod's payload channel is present,
     * builds the scene with chat commands, logs and screenshots the ships the client sees, then
     * uses an item through the client's normal use path.
     */
    private static void multiplayer() {
        Minecraft mc = Minecraft.getInstance();
        // Runs only when joined to a remote server; a non-null integrated server means a local
        // world, which this mode skips.
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() != null) {
            return;
        }
        ticks++;
        var connection = mc.player.connection;
        if (ticks == 40) {
            // the scene is built with commands sent to the remote server
            LogUtils.getLogger().info("PROBE mp joined; payload channels {}",
                    connection.hasChannel(ShinColleNetwork.payloadIds().iterator().next()));
            // The server runs these in the order sent, so relative coordinates after the tp
            // resolve around (0, 200, 0). The stone goes under the player at y=199, and the two
            // ships appear about two blocks to either side along x and three along +z, held in the
            // air by NoGravity.
            for (String cmd : java.util.List.of(
                    "gamemode creative",
                    "time set day",
                    "give @s shincolle:desk_radar",
                    "tp @s 0 200 0",
                    "setblock ~ 199 ~ minecraft:stone",
                    "summon shincolle:inazuma ~2 ~ ~3 {NoGravity:1b}",
                    "summon shincolle:atago ~-2 ~ ~3 {NoGravity:1b}")) {
                connection.sendCommand(cmd);
            }
        }
        if (ticks == 41) {
            // Sent one tick later as its own command; it resolves from the player's post-teleport
            // position, one block down and three blocks back along both x and z.
            connection.sendCommand("setblock ~-3 ~-1 ~-3 minecraft:stone");
        }
        if (ticks == 60) {
            mc.options.hideGui = true;
            // Pitch 10 tilts the view slightly down, and yaw 0 faces positive z, toward where the
            // ships were summoned.
            mc.player.setXRot(10.0F);
            mc.player.setYRot(0.0F);
        }
        if (ticks == 90) {
            // Lists the ships the client has received within 32 blocks; the log records type,
            // position, synced health and ship level for each.
            java.util.List<PlayableShipEntity> near = mc.level.getEntitiesOfClass(PlayableShipEntity.class,
                    mc.player.getBoundingBox().inflate(32));
            LogUtils.getLogger().info("PROBE mp client sees {} ships: {}", near.size(),
                    near.stream().map(s -> s.getType().getDescriptionId() + "@" + s.position()
                            + " hp=" + s.getHealth() + "/" + s.getMaxHealth() + " lvl=" + s.getShipLevel()).toList());
            if (!near.isEmpty()) {
                PlayableShipEntity ship = near.get(0);
                // Rotates the local player directly so the first ship is centered one block above
                // its feet.
                mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, ship.position().add(0, 1, 0));
            }
        }
        if (ticks == 100) {
            shoot(mc, "mp-ships", "mp ships");
        }
        if (ticks == 110) {
            mc.options.hideGui = false;
            // use the item in the first hotbar slot through the client's game mode
            mc.player.getInventory().selected = 0;
            mc.gameMode.useItem(mc.player, net.minecraft.world.InteractionHand.MAIN_HAND);
        }
        if (ticks == 150) {
            shoot(mc, "mp-desk", "mp desk");
        }
        if (ticks == 170) {
            // Logs the final screen class, or null, just before the client stops.
            LogUtils.getLogger().info("PROBE mp done screen={}",
                    mc.screen == null ? null : mc.screen.getClass().getSimpleName());
            mc.stop();
        }
    }

    /**
     * Combat range: a cleared flat pad with the daylight cycle stopped, four no-AI husk dummies,
     * and every ship type in an arc with ammo and a dummy as target; a screenshot every 30 ticks.
     */
    private static void combat() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
            return;
        }
        var server = mc.getSingleplayerServer();
        ticks++;
        if (ticks == 60) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                // Fills TYPES if it is still empty, giving the same ten types in the same order as
                // the ships mode.
                types();
                var level = player.serverLevel();
                origin = player.blockPosition().atY(150);
                level.setDayTime(6000);
                // Stops the daylight cycle so the whole 300-tick shot series keeps midday
                // lighting.
                level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, server);
                // remove every living non-player entity nearby
                level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(origin).inflate(60),
                        e -> !(e instanceof Player)).forEach(net.minecraft.world.entity.Entity::discard);
                // stone floor one block down, air above
                for (int x = -16; x <= 16; x++) {
                    for (int z = -16; z <= 16; z++) {
                        level.setBlockAndUpdate(origin.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                        // Builds a 33 by 33 floor with air from y=150 to 162, room for the
                        // radius-11 arc and the player flying eight blocks up.
                        for (int y = 0; y <= 12; y++) {
                            level.setBlockAndUpdate(origin.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                        }
                    }
                }
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().mayfly = true;
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                // bystander above and behind, looking at the dummies
                player.teleportTo(origin.getX() + 0.5, origin.getY() + 8, origin.getZ() - 15.5);
                player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(origin));
                java.util.List<net.minecraft.world.entity.monster.Husk> targets = new java.util.ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    var dummy = net.minecraft.world.entity.EntityType.HUSK.create(level);
                    // Places four dummies two blocks apart along x, at -3, -1, 1 and 3 from the
                    // center block's middle, given by (i - 1.5) * 2.
                    dummy.setPos(origin.getX() + 0.5 + (i - 1.5) * 2.0, origin.getY(), origin.getZ() + 0.5);
                    dummy.setNoAi(true);
                    dummy.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(100000);
                    dummy.setHealth(100000);
                    level.addFreshEntity(dummy);
                    targets.add(dummy);
                }
                // ships spread over an arc of radius 11, each targeting a dummy in turn
                for (int i = 0; i < TYPES.size(); i++) {
                    // Angles run evenly from 1.15π to 1.85π, a 126-degree arc where sine is
                    // negative, so -sin puts every ship on the positive-z side. With ten types,
                    // i=0 gives cos≈-0.89 and sin≈-0.45, so x≈-9.8 and z≈5.0-3=2.0; the arc's
                    // middle, θ=1.5π, would sit at x=0, z=8. The formula needs at least two types,
                    // since TYPES.size()-1 is the divisor.
                    double theta = Math.PI * (0.15 + 0.7 * i / (TYPES.size() - 1)) + Math.PI;
                    PlayableShipEntity ship = TYPES.get(i).create(level);
                    ship.setPos(origin.getX() + 0.5 + Math.cos(theta) * 11, origin.getY(),
                            origin.getZ() + 0.5 - Math.sin(theta) * 11 - 3);
                    // Uses a random owner UUID, so the probing player does not own these ships.
                    ship.setOwnerUUID(java.util.UUID.randomUUID());
                    ship.setAmmo(500);
                    ship.setHeavyAmmo(500);
                    ship.setGrudge(5000);
                    ship.setIdleStrollEnabled(false);
                    level.addFreshEntity(ship);
                    // Assigns dummies round-robin: ships 0, 4 and 8 share dummy 0, ships 1, 5 and
                    // 9 share dummy 1, and so on.
                    var target = targets.get(i % targets.size());
                    ship.setTarget(target);
                    SHIPS.add(ship);
                }
                LogUtils.getLogger().info("PROBE combat set up with {} ships", SHIPS.size());
            });
        }
        if (ticks == 62) {
            mc.execute(() -> mc.options.hideGui = true);
        }
        // Takes ten grabs at ticks 110, 140 and so on up to 380, numbered 01 to 10 in the file
        // names.
        if (ticks > 80 && ticks <= 80 + 30 * 10 && (ticks - 80) % 30 == 0) {
            int n = (ticks - 80) / 30;
            server.execute(() -> SHIPS.forEach(s -> {
                if (s.getTarget() != null && s.getTarget().isAlive()) {
                    return;
                }
            }));
            Screenshot.grab(mc.gameDirectory, "probe-combat-%02d.png".formatted(n), mc.getMainRenderTarget(),
                    message -> {});
            // Counts every entity the client knows of within 40 blocks of the pad center, the
            // player included.
            LogUtils.getLogger().info("PROBE combat shot {} entities={}", n,
                    mc.level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                            new net.minecraft.world.phys.AABB(origin).inflate(40)).size());
        }
        // Stops 20 ticks after the last grab.
        if (ticks == 400) {
            mc.stop();
        }
    }

    /** Logs the current screen and grabs a labeled screenshot now. */
    private static void shoot(Minecraft mc, String name, String what) {
        // The what label is only logged; the file is named from name alone, so every image saved
        // here carries the probe-ships- prefix, whatever the mode.
        LogUtils.getLogger().info("PROBE shot {} screen={}", what,
                mc.screen == null ? null : mc.screen.getClass().getSimpleName());
        Screenshot.grab(mc.gameDirectory, "probe-ships-" + name + ".png", mc.getMainRenderTarget(),
                message -> {});
    }

    private static void placeBlocks(ServerPlayer player) {
        var level = player.serverLevel();
        // Collects every block registered under the shincolle namespace, in registry iteration
        // order.
        java.util.List<java.util.Map.Entry<net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block>, net.minecraft.world.level.block.Block>> blocks =
                BuiltInRegistries.BLOCK.entrySet().stream()
                        .filter(e -> e.getKey().location().getNamespace().equals("shincolle"))
                        .toList();
        int columns = 6;
        for (int i = 0; i < blocks.size(); i++) {
            // Lays blocks in six columns two blocks apart on x (-5 to 5), with rows two blocks
            // apart from z=5 onward; block 7, for example, lands at x=-3, z=7. Up to 24 blocks
            // keep the grid at z=11 or less, inside the radius-12 pad built by setUp.
            BlockPos at = origin.offset(-5 + (i % columns) * 2, 0, 5 + (i / columns) * 2);
            level.setBlockAndUpdate(at, blocks.get(i).getValue().defaultBlockState());
        }
        // Places the player five blocks up and 7.5 blocks back toward negative z, looking at z=8
        // so the rows fill the view.
        player.teleportTo(origin.getX() + 0.5, origin.getY() + 5, origin.getZ() - 7.5);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(origin.offset(0, 0, 8)));
        LogUtils.getLogger().info("PROBE placed {} blocks", blocks.size());
    }

    private static void openCreativeTab(Minecraft mc, float scroll) {
        try {
            var screen = new CreativeModeInventoryScreen(mc.player, mc.player.connection.enabledFeatures(), true);
            // The screen is made current first, so selectTab and the scroll act on the screen that
            // is showing.
            mc.setScreen(screen);
            // selectTab is private, so it is called by reflection to switch to the mod tab; a
            // failure is logged and leaves the screen open without the switch.
            var select = CreativeModeInventoryScreen.class.getDeclaredMethod("selectTab", CreativeModeTab.class);
            select.setAccessible(true);
            select.invoke(screen, ModCreativeTabs.SHINCOLLE.get());
            scrollCreative(mc, scroll);
        } catch (ReflectiveOperationException e) {
            LogUtils.getLogger().error("PROBE creative tab failed", e);
        }
    }

    private static void scrollCreative(Minecraft mc, float scroll) {
        try {
            // Sets both the private scrollOffs field, which positions the scrollbar, and the
            // menu's scrollTo, which picks the visible rows, so the bar and the items agree; 0,
            // 0.5 and 1 are top, middle and bottom. mc.screen must be the creative screen.
            var scrollOffs = CreativeModeInventoryScreen.class.getDeclaredField("scrollOffs");
            scrollOffs.setAccessible(true);
            scrollOffs.setFloat(mc.screen, scroll);
            ((CreativeModeInventoryScreen) mc.screen)
                    .getMenu().scrollTo(scroll);
        } catch (ReflectiveOperationException e) {
            LogUtils.getLogger().error("PROBE creative scroll failed", e);
        }
    }

    private static void setUp(ServerPlayer player) {
        types();
        var level = player.serverLevel();
        // Like the other modes, uses the player's column at y=150 as the pad center, read later by
        // face() and placeBlocks().
        origin = player.blockPosition().atY(150);
        level.setDayTime(6000);
        // freeze the time of day
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
        player.teleportTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        // stone floor one block down, air above
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                level.setBlockAndUpdate(origin.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                for (int y = 0; y <= 6; y++) {
                    level.setBlockAndUpdate(origin.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
            }
        }
        // remove ships already standing nearby
        level.getEntitiesOfClass(PlayableShipEntity.class, new net.minecraft.world.phys.AABB(origin).inflate(60))
                .forEach(net.minecraft.world.entity.Entity::discard);
        player.setGameMode(GameType.CREATIVE);
        // every type evenly spaced on a ring of radius 8 around the pad center
        int n = TYPES.size();
        for (int i = 0; i < n; i++) {
            // θ = 2πi/n, so ten types sit 36 degrees apart; ship 0 is at +8 on x from the center
            // and ship 1 at about (6.5, 4.7).
            double theta = Math.PI * 2 * i / n;
            PlayableShipEntity ship = TYPES.get(i).create(level);
            ship.setPos(origin.getX() + 0.5 + Math.cos(theta) * 8, origin.getY(),
                    origin.getZ() + 0.5 + Math.sin(theta) * 8);
            ship.setOwnerUUID(player.getUUID());
            ship.setOrderedToWait(true);
            // No AI and the wait order keep each ship on its ring spot, so face() can rely on the
            // spawn position.
            ship.setNoAi(true);
            level.addFreshEntity(ship);
            SHIPS.add(ship);
        }
        LogUtils.getLogger().info("PROBE spawned {} ships", SHIPS.size());
        // Client options are changed through mc.execute, because setUp runs on the server thread.
        Minecraft.getInstance().execute(() -> {
            Minecraft.getInstance().options.hideGui = true;
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        });
    }

    /** Stands the player 3 blocks outside the ship, away from the ring center, and looks at the
     *  ship's upper body.
     */
    private static void face(ServerPlayer player, int index) {
        PlayableShipEntity ship = SHIPS.get(index);
        // Takes the horizontal unit vector from the pad center to the ship; subtracting three of
        // it puts the player three blocks from the ship on the side toward the center, five blocks
        // out on the radius-8 ring. For ship 0 at +8 x, the player stands at +5 x and looks along
        // +x.
        Vec3 fromCenter = new Vec3(ship.getX() - origin.getX() - 0.5, 0, ship.getZ() - origin.getZ() - 0.5).normalize();
        Vec3 stand = ship.position().subtract(fromCenter.scale(3)).add(0, 0.0, 0);
        player.teleportTo(stand.x, stand.y, stand.z);
        // Aims at 60 percent of the ship's box height above its feet.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, ship.position().add(0, ship.getBbHeight() * 0.6, 0));
    }

    private static void types() {
        // Returns early once filled, so the calls from setUp and combat add each type only once.
        if (!TYPES.isEmpty()) return;
        TYPES.add(ModEntities.INAZUMA.get());
        TYPES.add(ModEntities.HIBIKI.get());
        TYPES.add(ModEntities.ATAGO.get());
        TYPES.add(ModEntities.TAKAO.get());
        TYPES.add(ModEntities.CARRIER_AKAGI.get());
        TYPES.add(ModEntities.YAMATO.get());
        TYPES.add(ModEntities.DESTROYER_HIME.get());
        TYPES.add(ModEntities.CARRIER_HIME.get());
        TYPES.add(ModEntities.BATTLESHIP_HIME.get());
        TYPES.add(ModEntities.NORTHERN_HIME.get());
    }
}

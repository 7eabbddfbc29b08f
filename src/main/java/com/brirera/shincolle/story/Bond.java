package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.utility.TargetHelper;
import com.brirera.shincolle.utility.TeamHelper;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The commander's bond ship — one named ship per player, their guide through
 * the story. It is deployed and stored by hand, takes the player's faction,
 * comes back after a rescue, and can be upgraded.
 */
public final class Bond {

    private Bond() {}

    // ---- network & tuning --------------------------------------------------

    public static final Identifier DATA = Identifier.fromNamespaceAndPath("shincolle", "bond_data");
    public static final Identifier ACTION = Identifier.fromNamespaceAndPath("shincolle", "bond_action");
    public static final Identifier ABILITY = Identifier.fromNamespaceAndPath("shincolle", "bond_ability");
    /** Entity tag marking a bond ship on the server. */
    public static final String TAG = "sc_bond";

    public static final int ACT_DEPLOY = 1;
    public static final int ACT_STORE = 2;
    public static final int ACT_SIT = 3;
    public static final int ACT_FEED = 4;
    /** Actions 10 to 13 buy upgrade 0 to 3. */
    public static final int ACT_UPGRADE = 10;

    /**
     * Counts once-per-second tick runs, not ticks.
     */
    public static final int DRY = 8;
    public static final int COOLDOWN = 60;
    public static final int REACH = 64;        // block range of the gaze cannon
    /**
     * Compared squared against distanceToSqr.
     */
    public static final int NEAR = 48;         // beyond this the ability can't hear you
    public static final int BACK = 100;

    /** Wires the action and ability endpoints and the load guard. */
    public static void init() {
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buf, sender) -> {
            int action = buf.readVarInt();
            // an opened panel asks to be refreshed with the action it just did
            boolean panel = buf.isReadable() && buf.readBoolean();
            // Packets arrive off the main thread; every world change here is deferred to the
            // server thread.
            server.execute(() -> {
                if (action == ACT_DEPLOY) {
                    deploy(player);
                } else if (action == ACT_STORE) {
                    store(player);
                } else if (action == ACT_SIT) {
                    sit(player);
                } else if (action == ACT_FEED) {
                    feed(player);
                } else if (action >= ACT_UPGRADE && action < ACT_UPGRADE + 4) {
                    upgrade(player, action - ACT_UPGRADE);
                }
                // The status is sent after every action, even an unknown or failed one, so the
                // client never shows stale state.
                send(player, false);
                if (panel) {
                    CommanderPanelPackets.send(player);
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ABILITY, (server, player, handler, buf, sender) ->
                server.execute(() -> ability(player)));

        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server -> SafeTick.run("bond",
                () -> tick(server)));

        // a tagged ship that is no longer its owner's current guide is removed
        // on load; the current one gets its name back
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            if (!is(e) || !(e instanceof PlayableShipEntity s)) return;
            BondData.Bond b = current(s);
            if (b == null) {
                e.discard();
            } else {
                // The tag survives saving but the name is reapplied from the bond record, so a
                // rename made while this copy was unloaded still shows.
                mark(s, b);
            }
        });
    }

    // ---- identity ----------------------------------------------------------

    /**
     * True for a player's guide — the entity's tag on the server, its name on
     * the client, since the mirror of a ship has no tags.
     */
    public static boolean is(Entity e) {
        if (e == null) return false;
        if (e.level().isClientSide()) {
            // This relies on mark() putting the star first; rename() strips stars from the user's
            // text, so only mark() adds one.
            return e.hasCustomName() && e.getCustomName().getString().startsWith("\u2726");
        }
        return e.entityTags().contains(TAG);
    }

    /** Is this ship owned by the player or their team? */
    public static boolean mine(PlayableShipEntity s, Player p) {
        return p.getUUID().equals(LegacyEntities.ownerUUID(s)) || TeamHelper.checkSameOwner(s, p);
    }

    /** The live guide's bond record, or null when it is not its owner's current guide. */
    private static BondData.Bond current(PlayableShipEntity s) {
        if (s.level().getServer() == null || LegacyEntities.ownerUUID(s) == null) return null;
        BondData.Bond b = BondData.get(s.level().getServer()).get(LegacyEntities.ownerUUID(s));
        // A stored or rescued guide has entity cleared, so any saved copy of it fails this check
        // and the load guard removes it.
        return b != null && s.getUUID().equals(b.entity) ? b : null;
    }

    /** The ship class used for a guide of the given faction. */
    public static int guideClass(int faction) {
        // Faction 0 gets class 99; every other value, including -1, gets 98, so callers filter out
        // -1 first.
        return faction == FactionHelper.ABYSSAL ? 99 : 98;
    }

    /** The commander's own guide, in whichever level it is. */
    public static PlayableShipEntity find(MinecraftServer server, BondData.Bond b) {
        if (b == null || b.entity == null) return null;
        // The guide may be in any dimension; a dead ship found by UUID counts as missing.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(b.entity) instanceof PlayableShipEntity s && s.isAlive()) {
                return s;
            }
        }
        return null;
    }

    // ---- spawning, storing, bonding ----------------------------------------

    /**
     * Declares a ship to be {@code player}'s guide: marks it, records it and
     * keeps a snapshot of it. Replaces an earlier guide.
     */
    public static void bind(ServerPlayer p, PlayableShipEntity ship) {
        BondData d = BondData.get(p.level().getServer());
        BondData.Bond b = d.getOrCreate(p.getUUID());
        PlayableShipEntity old = find(p.level().getServer(), b);
        // Rebinding the same ship must not discard it.
        if (old != null && old != ship) {
            old.discard();
        }
        b.entity = ship.getUUID();
        b.stored = false;
        // Clearing backAt cancels a pending rescue return.
        b.backAt = 0L;
        mark(ship, b);
        // The snapshot is taken after mark() so it already carries the tag and name that the load
        // guard and keptName() read.
        b.snapshot = OriginalsHelper.snapshotOf(ship);
        d.setDirty();
    }

    private static void mark(PlayableShipEntity s, BondData.Bond b) {
        s.addTag(TAG);
        // An empty saved name falls back to the ship type's translated name.
        Component name = b != null && !b.name.isEmpty() ? Component.literal(b.name)
                : Component.translatable(s.getType().getDescriptionId());
        s.setCustomName(Component.literal("\u2726 ").append(name).withStyle(ChatFormatting.GOLD));
        s.setCustomNameVisible(true);
    }

    /**
     * Renames the guide. The name persists with the bond and survives the
     * store/deploy round trip; a star is always put back on the front.
     */
    public static boolean rename(PlayableShipEntity s, String name) {
        if (s.level().isClientSide() || !is(s)) return false;
        BondData.Bond b = current(s);
        if (b == null) return false;
        // Null becomes empty, and text that was only stars trims to empty, so mark() shows the
        // type name.
        b.name = name == null ? "" : name.replace("\u2726", "").trim();
        BondData.get(s.level().getServer()).setDirty();
        mark(s, b);
        return true;
    }

    /** Gives the ship to the player and resyncs it. */
    private static void own(ServerPlayer p, PlayableShipEntity s) {
        EntityHelper.setPetPlayerUUID(p.getUUID(), s);
        EntityHelper.setPetPlayerUID(p, s);
        FactionHelper.onShipJoined(p, s);
        s.resetAI();
    }

    /** Brings the guide to the commander, building or re-finding it. */
    public static boolean deploy(ServerPlayer p) {
        BondData d = BondData.get(p.level().getServer());
        BondData.Bond b = d.get(p.getUUID());
        if (b == null) return false;
        int faction = FactionHelper.faction(p);

        PlayableShipEntity s = find(p.level().getServer(), b);
        ServerLevel level = p.level();

        // a step in front of them, onto ground that will hold a ship
        Vec3 at = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
        BlockPos bp = BlockPos.containing(at.x, p.getY(), at.z);
        // Both the block and the one above must have no collision; otherwise the guide appears on
        // the player.
        if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()
                || !level.getBlockState(bp.above()).getCollisionShape(level, bp.above()).isEmpty()) {
            at = p.position();
        }

        // Same level: teleport. Another level: snapshot, discard and rebuild here.
        if (s != null && s.level() == level) {
            s.teleportTo(at.x, p.getY(), at.z);
            s.getNavigation().stop();
        } else {
            if (s != null) {
                // keep its latest state before it is rebuilt in this level
                b.snapshot = OriginalsHelper.snapshotOf(s);
                // entity is cleared before the discard so nothing treats the discarded ship as the
                // live guide.
                b.entity = null;
                s.discard();
            }
            s = spawn(p, b, at);
            // On failure the discarded ship's state stays in the snapshot, so a later deploy can
            // rebuild it.
            if (s == null) return false;
        }

        // -1 means no faction, and then the guide keeps its current one.
        if (faction != FactionHelper.NONE && FactionHelper.factionOf(s) != faction) {
            s = transform(p, s, faction);
        }

        b.stored = false;
        b.backAt = 0L;
        d.setDirty();
        OriginalsHelper.lightBeam(level, s.getX(), s.getY(), s.getZ(), true);
        level.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1f, 1.2f);
        return true;
    }

    /** Rebuilds the stored guide from its snapshot, or a fresh one. */
    private static PlayableShipEntity spawn(ServerPlayer p, BondData.Bond b, Vec3 at) {
        ServerLevel level = p.level();
        PlayableShipEntity s = null;

        // The snapshot is copied so loading cannot alter the kept tag.
        if (!b.snapshot.isEmpty()) {
            Entity e = EntityType.loadEntityRecursive(b.snapshot.copy(), level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, false), en -> {
                        // Yaw plus 180 turns the guide back toward the player who stands behind
                        // it.
                        en.snapTo(at.x, p.getY(), at.z, p.getYRot() + 180f, 0f);
                        return en;
                    });
            if (e instanceof PlayableShipEntity ship) {
                // This must be set before addFreshEntity: the load guard runs on add and discards
                // any tagged ship whose UUID is not the recorded one.
                b.entity = ship.getUUID();
                if (level.addFreshEntity(ship)) {
                    s = ship;
                }
            }
        }

        if (s == null) {
            int faction = FactionHelper.faction(p);
            // With no faction and no usable snapshot, no guide can be built.
            if (faction == FactionHelper.NONE) return null;
            // a fresh guide of the player's own faction
            Entity e = EntityHelper.createShipEntity(level, guideClass(faction), null,
                    at.x, p.getY(), at.z, true);
            if (!(e instanceof PlayableShipEntity ship)) return null;
            // Fresh guide stock: level 1, 6000 grudge, 300 light ammo, 60 heavy ammo.
            ship.setShipLevel(1, true);
            ship.addGrudge(6000);
            ship.addAmmoLight(300);
            ship.addAmmoHeavy(60);
            s = ship;
        }

        // Ownership is reapplied on both paths, including a snapshot rebuild.
        own(p, s);
        b.entity = s.getUUID();
        mark(s, b);
        return s;
    }

    /** Takes the guide out of the world and keeps it in the commander's hand. */
    public static boolean store(ServerPlayer p) {
        BondData d = BondData.get(p.level().getServer());
        BondData.Bond b = d.get(p.getUUID());
        PlayableShipEntity s = find(p.level().getServer(), b);
        if (s == null) return false;

        // The snapshot must be taken before the discard. stored = true also stops the tick's
        // rescue return.
        b.snapshot = OriginalsHelper.snapshotOf(s);
        b.entity = null;
        b.stored = true;
        d.setDirty();

        OriginalsHelper.lightBeam((ServerLevel) s.level(), s.getX(), s.getY(), s.getZ(), false);
        s.discard();
        return true;
    }

    // ---- panel actions -----------------------------------------------------

    private static void sit(ServerPlayer p) {
        BondData d = BondData.get(p.level().getServer());
        BondData.Bond b = d.get(p.getUUID());
        PlayableShipEntity s = find(p.level().getServer(), b);
        if (s == null) return;
        // the opposite of what the ship is doing right now
        s.setOrderedToWait(!s.isOrderedToWait());
    }

    private static void feed(ServerPlayer p) {
        BondData d = BondData.get(p.level().getServer());
        BondData.Bond b = d.get(p.getUUID());
        if (b == null) return;
        b.feed = !b.feed;
        d.setDirty();
    }

    // ---- upgrades ----------------------------------------------------------

    /** Tries to buy upgrade {@code kind}; true when a level was bought. */
    public static boolean upgrade(ServerPlayer p, int kind) {
        BondData d = BondData.get(p.level().getServer());
        BondData.Bond b = d.get(p.getUUID());
        if (b == null) return false;
        PlayableShipEntity s = find(p.level().getServer(), b);
        // s may be null; buying does not need the guide out.
        if (!BondUpgrades.buy(p, b, kind, s)) {
            LegacyEntities.displayClientMessage(p, Component.translatable("chat.shincolle:bond.cantupgrade").withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        d.setDirty();
        ServerLevel level = p.level();
        if (s != null) {
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, s.getX(), s.getY() + s.getBbHeight() * 0.6, s.getZ(),
                    24, 0.4, 0.5, 0.4, 0.25);
            level.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.8f, 1.3f);
        }
        Component what = Component.translatable("gui.shincolle:bond.up." + kind);
        // kind must index b.up; the receiver only passes 0 to 3.
        p.sendSystemMessage(Component.translatable("chat.shincolle:bond.upgraded", what, b.up[kind]).withStyle(ChatFormatting.GOLD));
        return true;
    }

    // ---- loading -----------------------------------------------------------

    /** Whether this item goes into the guide rather than onto the table. */
    public static boolean loads(ItemStack stack) {
        return ammoMeta(stack) >= 0 || stack.is(ModItems.GRUDGE.get()) || stack.is(ModBlocks.GRUDGE_BLOCK.get().asItem());
    }

    /** The legacy Ammo meta of the four ammo items: light, light container, heavy, heavy container; -1 for others. */
    private static int ammoMeta(ItemStack stack) {
        return java.util.List.of(ModItems.AMMO.get(), ModItems.AMMO_CONTAINER.get(), ModItems.HEAVY_AMMO.get(),
                ModItems.HEAVY_AMMO_CONTAINER.get()).indexOf(stack.getItem());
    }

    /**
     * Loads one item into the bond ship; Easy Mode gives ten times the amount.
     */
    public static void load(ServerPlayer p, PlayableShipEntity s, ItemStack stack) {
        int n = 1;
        // One item per call. Easy Mode multiplies by 10.
        int k = com.brirera.shincolle.config.ShipRuntimeConfig.easyMode() ? 10 : 1;
        int add;
        String what;
        int meta = ammoMeta(stack);
        if (meta >= 0) {
            // Ammo meta 0 gives 30 light, 1 gives 270 light, 2 gives 15 heavy, and anything else
            // gives 135 heavy. In Easy Mode meta 1 gives 2700.
            add = n * k * (meta == 0 ? 30 : meta == 1 ? 270
                    : meta == 2 ? 15 : 135);
            if (meta < 2) {
                s.addAmmoLight(add);
                what = "gui.shincolle:bond.ammo";
            } else {
                s.addAmmoHeavy(add);
                what = "gui.shincolle:bond.heavy";
            }
        } else {
            // Anything that is not Ammo is treated as grudge: the Grudge item gives 300 and
            // everything else 2700 (3000 or 27000 in Easy Mode), so callers should check loads()
            // first.
            add = n * k * (stack.is(ModItems.GRUDGE.get()) ? 300 : 2700);
            s.addGrudge(add);
            what = "gui.shincolle:bond.grudge";
        }
        // Creative players keep the item.
        if (!p.getAbilities().instabuild) {
            stack.shrink(1);
        }

        // a fed guide starts its dry-tank warnings over
        BondData.Bond b = BondData.get(p.level().getServer()).get(p.getUUID());
        if (b != null) {
            b.dryGrudge = 0;
            b.dryAmmo = 0;
            b.warnedGrudge = false;
            b.warnedAmmo = false;
        }

        ((ServerLevel) s.level()).sendParticles(ParticleTypes.HAPPY_VILLAGER, s.getX(), s.getY() + s.getBbHeight() * 0.7,
                s.getZ(), 10, 0.4, 0.4, 0.4, 0.1);
        s.level().playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.ARMOR_EQUIP_IRON, SoundSource.NEUTRAL, 1f, 1.2f);
        LegacyEntities.displayClientMessage(p, Component.translatable("chat.shincolle:bond.loaded", add, Component.translatable(what)).withStyle(ChatFormatting.GOLD), true);
        send(p, false);
    }

    // ---- the rescue --------------------------------------------------------

    /**
     * Takes a fallen guide off the field and keeps its snapshot; it is
     * deployed back to its owner 100 ticks later.
     */
    public static boolean rescue(PlayableShipEntity s) {
        // Only the owner's current guide is rescued; any other ship gets false.
        if (s.level().isClientSide() || !is(s)) return false;
        BondData.Bond b = current(s);
        if (b == null) return false;

        b.snapshot = OriginalsHelper.snapshotOf(s);
        b.entity = null;
        // stored stays false so the tick's return path applies.
        b.stored = false;
        // The return time is 100 ticks after the fall; the tick compares it against the overworld
        // clock.
        b.backAt = s.level().getGameTime() + 100L;
        BondData.get(s.level().getServer()).setDirty();

        OriginalsHelper.lightBeam((ServerLevel) s.level(), s.getX(), s.getY(), s.getZ(), false);
        // The owner may be offline. The return still waits for them to be online and alive.
        ServerPlayer p = s.level().getServer().getPlayerList().getPlayer(LegacyEntities.ownerUUID(s));
        if (p != null) {
            LegacyEntities.displayClientMessage(p, Component.translatable("chat.shincolle:bond.fell", s.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
        }
        s.discard();
        return true;
    }

    // ---- following the commander through the story -------------------------

    /** The commander crossed to the desert: the guide is deployed with them. */
    public static void onDesert(ServerPlayer p) {
        BondData.Bond b = BondData.get(p.level().getServer()).get(p.getUUID());
        if (b == null) return;
        // deploy() may fail, so the ship is looked up again instead of assumed.
        deploy(p);
        PlayableShipEntity s = find(p.level().getServer(), b);
        if (s != null) {
            s.setFleetGen(FactionHelper.data(p).fleetGen);
        }
        say(p, b, "chat.shincolle:bond.desert");
    }

    /**
     * The commander declared a faction. Their bond ship answers, turning into
     * that faction's guide if it belongs to another.
     */
    public static void onJoin(ServerPlayer p, int faction) {
        BondData.Bond b = BondData.get(p.level().getServer()).get(p.getUUID());
        if (b == null) return;
        PlayableShipEntity s = find(p.level().getServer(), b);
        if (s != null) {
            s.setFleetGen(FactionHelper.data(p).fleetGen);
            // The replacement ship returned by transform() is not needed here.
            if (FactionHelper.factionOf(s) != faction) {
                transform(p, s, faction);
            }
        }
        say(p, b, "chat.shincolle:bond.join." + faction);
    }

    /** Swaps the living guide for the new faction's guide, keeping level and supplies. */
    private static PlayableShipEntity transform(ServerPlayer p, PlayableShipEntity s, int faction) {
        ServerLevel level = (ServerLevel) s.level();
        Entity e = EntityHelper.createShipEntity(level, guideClass(faction), null, s.getX(), s.getY(), s.getZ(), true);
        // If the new ship cannot be made, the old one stays as the guide.
        if (!(e instanceof PlayableShipEntity n)) return s;
        // The level never goes below 1.
        n.setShipLevel(Math.max(1, s.getShipLevel()), true);
        n.addGrudge(s.getGrudge());
        n.addAmmoLight(s.getAmmo());
        n.addAmmoHeavy(s.getHeavyAmmo());
        n.setYRot(s.getYRot());

        BondData d = BondData.get(p.level().getServer());
        BondData.Bond b = d.getOrCreate(p.getUUID());
        own(p, n);
        // The record, mark and snapshot all move to the new ship before the old one is discarded.
        b.entity = n.getUUID();
        mark(n, b);
        b.snapshot = OriginalsHelper.snapshotOf(n);
        d.setDirty();
        OriginalsHelper.lightBeam(level, s.getX(), s.getY(), s.getZ(), true);
        s.discard();
        return n;
    }

    private static void say(ServerPlayer p, BondData.Bond b, String key) {
        PlayableShipEntity s = find(p.level().getServer(), b);
        // When the guide is not out, a gold star speaks for it.
        Component who = s != null ? s.getDisplayName() : Component.literal("\u2726").withStyle(ChatFormatting.GOLD);
        p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", who,
                Component.translatable(key)).withStyle(ChatFormatting.GOLD));
    }

    // ---- the gaze cannon ---------------------------------------------------

    /**
     * Looks where the commander is looking and fires the heavy gun there,
     * when the guide is near and off cooldown.
     */
    public static void ability(ServerPlayer p) {
        BondData.Bond b = BondData.get(p.level().getServer()).get(p.getUUID());
        PlayableShipEntity s = b == null ? null : find(p.level().getServer(), b);
        long now = p.level().getGameTime();
        // 48 blocks is compared squared (2304). Status is still sent so the panel shows why
        // nothing fired.
        if (s == null || s.level() != p.level() || s.distanceToSqr(p) > NEAR * NEAR) {
            LegacyEntities.displayClientMessage(p, Component.translatable("chat.shincolle:bond.far").withStyle(ChatFormatting.GRAY), true);
            send(p, false);
            return;
        }
        // Still on cooldown: no message and no status.
        if (now < b.cooldown) return;

        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1f).scale(REACH));
        BlockHitResult bh = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // A block hit ends the entity search at the wall, so nothing behind it is picked.
        Vec3 stop = bh.getType() == HitResult.Type.MISS ? end : bh.getLocation();

        // The box sweeps the whole ray from the player and grows by 1 block, so entities beside
        // the line are considered; the last argument limits hits to the distance to stop.
        AABB box = p.getBoundingBox().expandTowards(stop.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, stop, box,
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && !hers(p, e)
                        && !TargetHelper.isAdmiralFriend(s, e),
                eye.distanceToSqr(stop));
        // Open sky with no entity: nothing fires and no cooldown starts.
        if (hit == null && bh.getType() == HitResult.Type.MISS) return;

        // the turret tracks what you aimed at, then the volley answers
        Vec3 aim = hit != null ? hit.getEntity().getEyePosition() : bh.getLocation();
        s.lookAt(EntityAnchorArgument.Anchor.EYES, aim);
        // Head and body are set to the new yaw so the whole model faces the target at once.
        s.setYHeadRot(s.getYRot());
        s.setYBodyRot(s.getYRot());
        boolean fired = s.fireRidingHeavyAttack(aim, hit != null ? hit.getEntity() : null);
        if (fired) {
            // Cooldown starts only on a shot that fired, and its length depends on the level of
            // upgrade 0.
            b.cooldown = now + BondUpgrades.cooldown(b.up[0]);
            s.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        } else {
            LegacyEntities.displayClientMessage(p, Component.translatable("chat.shincolle:bond.noammo").withStyle(ChatFormatting.GRAY), true);
        }
        send(p, false);
    }

    private static boolean hers(ServerPlayer p, Entity e) {
        return e instanceof OwnableEntity o && p.getUUID().equals(LegacyEntities.ownerUUID(o));
    }

    // ---- the tick: follow, feed, and report --------------------------------

    private static void tick(MinecraftServer server) {
        int t = server.getTickCount();
        // Every later check in this loop runs only when t % 20 == 3. The 200-tick and 1200-tick
        // checks keep the same remainder 3 so they can ever be true; since 200 and 1200 are
        // multiples of 20, t % 200 == 3 implies t % 20 == 3.
        if (t % 20 != 3) return; // once a second is plenty for a companion
        BondData d = BondData.get(server);
        // The overworld clock is used, matching backAt.
        long now = server.overworld().getGameTime();

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            BondData.Bond b = d.get(p.getUUID());
            if (b == null) {
                // with Bond Always on, a player in a faction gets a stored
                // bond as soon as their story allows it
                if (ConfigHandler.bondAlways && FactionHelper.faction(p) != FactionHelper.NONE && always(p)) {
                    // The new bond starts stored with an empty snapshot, so its first deploy
                    // builds a fresh guide.
                    d.getOrCreate(p.getUUID()).stored = true;
                }
                continue;
            }

            PlayableShipEntity s = find(server, b);

            // a rescued guide comes back once its return time has passed
            if (s == null && b.backAt > 0L && now >= b.backAt && !b.stored && p.isAlive()) {
                if (deploy(p)) {
                    say(p, b, "chat.shincolle:bond.back");
                }
                // After a return, the new ship is handled in this same pass.
                s = find(server, b);
            }
            if (s != null) {
                // with feeding on, the player's hunger tops up a low guide
                // nearby every ten seconds
                if (b.feed && t % 200 == 3 && s.level() == p.level() && s.distanceToSqr(p) < 64.0 * 64.0) {
                    if (s.getGrudge() < 3000 || s.getAmmo() < 100 || s.getHeavyAmmo() < 30) {
                        // Survival players need food above 6. Exhaustion of 4.0 costs one point of
                        // saturation or hunger.
                        if (p.isCreative() || p.getFoodData().getFoodLevel() > 6) {
                            if (!p.isCreative()) p.causeFoodExhaustion(4.0f);
                            s.addGrudge(1500);
                            s.addAmmoLight(60);
                            s.addAmmoHeavy(15);
                            ((ServerLevel) s.level()).sendParticles(ParticleTypes.ENCHANT, s.getX(), s.getY() + s.getBbHeight() * 0.7,
                                    s.getZ(), 14, 0.4, 0.4, 0.4, 0.6);
                        }
                    }
                }
                // count dry seconds per tank and warn once per dry spell
                b.dryAmmo = (s.getAmmo() <= 0 || !s.hasAmmoHeavy()) ? b.dryAmmo + 1 : 0;
                b.dryGrudge = s.getGrudge() <= 0 ? b.dryGrudge + 1 : 0;
                if (b.dryAmmo == 0) b.warnedAmmo = false;
                if (b.dryGrudge == 0) b.warnedGrudge = false;
                // DRY counts runs of this loop, so a warning comes after 8 dry seconds. It fires
                // once per spell and comes again only after the tank refills or is loaded.
                if (b.dryAmmo >= DRY && !b.warnedAmmo) {
                    b.warnedAmmo = true;
                    say(p, b, "chat.shincolle:bond.outammo");
                }
                if (b.dryGrudge >= DRY && !b.warnedGrudge) {
                    b.warnedGrudge = true;
                    say(p, b, "chat.shincolle:bond.outgrudge");
                }
                // announce each newly reachable upgrade once
                int can = 0;
                for (int need : BondUpgrades.NEED) if (s.getShipLevel() >= need) can++;
                // told only grows, so losing levels never repeats an announcement.
                if (can > b.told) {
                    b.told = can;
                    d.setDirty();
                    say(p, b, "chat.shincolle:bond.canupgrade");
                }
                // refresh the snapshot once a minute
                if (t % (20 * 60) == 3) {
                    b.snapshot = OriginalsHelper.snapshotOf(s);
                    d.setDirty();
                }
            }

            // This runs even when the guide is not out (s is null).
            BondUpgrades.tick(p, b, s, t);
            // Every player with a bond gets a status once a second.
            send(p, false);
        }
    }

    /**
     * Whether Bond Always may hand this player a guide now: already guided,
     * with a mate, or not on an active mission of type 0.
     */
    private static boolean always(ServerPlayer p) {
        StoryData.Story st = StoryHelper.story(p);
        // Any of these allows a guide: already guided, has a mate, no active mission, or a mission
        // of a type other than 0.
        return st.guided || st.mate || !st.mission.active() || st.mission.type != 0;
    }

    // ---- sync --------------------------------------------------------------

    public static void send(ServerPlayer p, boolean open) {
        CompoundTag t = new CompoundTag();
        BondData.Bond b = BondData.get(p.level().getServer()).get(p.getUUID());
        t.putBoolean("Open", open);
        t.putBoolean("Has", b != null);
        if (b != null) {
            PlayableShipEntity s = find(p.level().getServer(), b);
            // Any guide not found counts as stored, including one waiting to return from a rescue.
            t.putBoolean("Stored", s == null);
            t.putBoolean("Back", s == null && b.backAt > 0L);
            long now = p.level().getGameTime();
            // Remaining ticks, never negative.
            t.putInt("Cooldown", (int) Math.max(0, b.cooldown - now));
            t.putInt("CdMax", BondUpgrades.cooldown(b.up[0]));
            t.putIntArray("Up", b.up);
            t.putBoolean("Feed", b.feed);
            if (s != null) {
                t.putString("Name", LegacyEffects.toJson(s.getDisplayName()));
                // 0 when the guide is in another level, since the client cannot resolve that id.
                t.putInt("Id", s.level() == p.level() ? s.getId() : 0);
                t.putBoolean("Near", s.level() == p.level() && s.distanceToSqr(p) <= NEAR * NEAR);
                t.putInt("Level", s.getShipLevel());
                t.putFloat("Hp", s.getHealth());
                t.putFloat("MaxHp", s.getMaxHealth());
                t.putInt("Grudge", s.getGrudge());
                t.putInt("Light", s.getAmmo());
                t.putInt("Heavy", s.getHeavyAmmo());
                t.putBoolean("CanFire", s.hasAmmoHeavy());
                t.putBoolean("Sitting", s.isOrderedToWait());
            } else {
                // a guide that is not out shows its saved name
                t.putString("Name", keptName(b));
            }
        }
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(t);
        ServerPlayNetworking.send(p, DATA, buf);
    }

    /** What to call a guide that is not in the world to be looked at. */
    private static String keptName(BondData.Bond b) {
        // The snapshot keeps the last name mark() gave, star included.
        String kept = b.snapshot.getStringOr("CustomName", "");
        return !kept.isEmpty() ? kept : LegacyEffects.toJson(Component.translatable("gui.shincolle:bond.name").withStyle(ChatFormatting.GOLD));
    }

    /** The small status the commander panel shows on its bond row. */
    public static CompoundTag panel(ServerPlayer p) {
        CompoundTag t = new CompoundTag();
        BondData.Bond b = BondData.get(p.level().getServer()).get(p.getUUID());
        t.putBoolean("Has", b != null);
        if (b != null) {
            PlayableShipEntity s = find(p.level().getServer(), b);
            t.putBoolean("Out", s != null);
            t.putBoolean("Back", s == null && b.backAt > 0L);
            t.putString("Name", s != null ? LegacyEffects.toJson(s.getDisplayName()) : keptName(b));
        }
        return t;
    }

    /** The player's live guide ship, or null when it is not out. */
    public static PlayableShipEntity of(ServerPlayer p) {
        // find() accepts a null bond and returns null.
        return find(p.level().getServer(), BondData.get(p.level().getServer()).get(p.getUUID()));
    }
}

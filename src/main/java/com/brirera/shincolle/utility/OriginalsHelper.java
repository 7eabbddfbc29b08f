package com.brirera.shincolle.utility;

import com.brirera.shincolle.block.BlockCommandPost;
import com.brirera.shincolle.block.BlockHealingCapsule;
import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.compat.LegacyDust;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.compat.LegacyWorld;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.reference.Values;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.Arrays;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Unique ("original") ship classes: each class belongs to one owner at a time.
 * A fallen original returns to its owner after a delay, and released or
 * unowned originals go to their faction's hall. The state lives in {@link
 * OriginalsData}; this is its logic.
 */
public final class OriginalsHelper {

    private OriginalsHelper() {}

	/**
	 * TAKEN covers another owner's class and a fallen one. LIMIT means the owner's per-player cap
	 * is reached.
	 */
	public enum Claim { OK, TAKEN, LIMIT }

    /** is this class one of the beast classes */
    public static boolean beastClass(int shipClass) {
        for (int b : BEASTS) if (b == shipClass) return true;
        return false;
    }

    // ===== the ledger entries ===============================================

    public static boolean isOriginal(int shipClass) {
        // The class must exist in ShipAttrMap. Negative classes and beasts, including the soldier
        // 80, are never originals.
        if (!ConfigHandler.originalsUnique || shipClass < 0
                || !Values.ShipAttrMap.containsKey(shipClass)) return false;
        for (int b : BEASTS) if (b == shipClass) return false;
        return true;
    }

    private static OriginalsData data(MinecraftServer server) {
        return OriginalsData.get(server);
    }

    private static String nameOf(MinecraftServer server, UUID uuid, String fallback) {
        ServerPlayer p = server.getPlayerList().getPlayer(uuid);
        if (p != null) return p.getGameProfile().name();
        if (server.services().nameToIdCache() != null) {
            Optional<NameAndId> gp = server.services().nameToIdCache().get(uuid);
            if (gp.isPresent()) return gp.get().name();
        }
        // The name comes from the online player first, then the name cache, then the given
        // fallback.
        return fallback == null ? "" : fallback;
    }

    // ===== claiming =========================================================

    /** may this owner take this original class */
    public static Claim canClaim(MinecraftServer server, int shipClass, UUID owner) {
        return canClaim(server, shipClass, owner, false);
    }

    /** a saved ship of a class its owner already holds is allowed, unless that class has fallen */
    public static Claim canClaim(MinecraftServer server, int shipClass, UUID owner, boolean savedShip) {
        if (!isOriginal(shipClass)) return Claim.OK;
        OriginalsData d = data(server);
        OriginalsData.Entry e = d.get(shipClass);
        if (e == null || e.released) {
            // A free or released class is limited only by the owner's count. For example, with a
            // limit of 3, owning 3 gives LIMIT.
            return d.countOwned(owner) >= ConfigHandler.originalsPerPlayer
                    ? Claim.LIMIT : Claim.OK;
        }
        // Even the owner's own saved egg is TAKEN while the class has fallen, because the book's
        // snapshot will return instead.
        return savedShip && owner.equals(e.owner) && !e.fallen ? Claim.OK : Claim.TAKEN;
    }

    /** the ship type's name, or "#class" when the type is unknown */
    public static MutableComponent shipName(int shipClass) {
        EntityType<?> type = LegacyEntities.type(ShipCalc.getEntityToSpawnName(shipClass));
        return type != null ? type.getDescription().copy() : Component.literal("#" + shipClass);
    }

    /** a saved ship's custom name, else the type's name */
    public static MutableComponent shipName(MinecraftServer server, CompoundTag snapshot, int shipClass) {
        // Any missing, unparsable or throwing name falls back to the type's name.
        try {
            net.minecraft.nbt.Tag name = snapshot.get("CustomName");
            if (name != null) {
                var c = ComponentSerialization.CODEC
                        .parse(server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), name)
                        .result();
                if (c.isPresent()) return c.get().copy();
            }
        } catch (Exception ignored) {}
        return shipName(shipClass);
    }

    /**
     * picks the ship class an egg hatches into
     *
     * @return the class, or -1 when the hatching is refused
     */
    public static int chooseClass(ItemStack egg, Player player) {
        MinecraftServer server = player.level().getServer();
        // The faction is required only on the server. Without a server, the plain roll below is
        // used.
        if (server != null && !FactionHelper.requireFaction(player)) return -1;
        if (server == null || !ConfigHandler.originalsUnique) {
            return ShipCalc.rollShipType(egg);
        }
        UUID owner = player.getUUID();
        // An egg with a fixed class may name an owner. A string of five characters or fewer is
        // ignored, and one that is not a UUID keeps the hatching player.
        if (LegacyItems.getMeta(egg) > 1 && LegacyItems.hasTag(egg)
                && LegacyItems.getTag(egg).getStringOr("owner", "").length() > 5) {
            try { owner = UUID.fromString(LegacyItems.getTag(egg).getStringOr("owner", "")); }
            catch (IllegalArgumentException ignored) {}
        }

        // This must be checked before the meta > 1 branch, because 1999 would otherwise be read as
        // the fixed class 1997.
        if (LegacyItems.getMeta(egg) == 1999) { // creative egg: a random free original
            if (!player.isCreative()) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:mythic.creative")
                        .withStyle(ChatFormatting.YELLOW));
                return -1;
            }
            if (data(server).countOwned(owner) >= ConfigHandler.originalsPerPlayer) {
                sendDenied(server, player, 0, Claim.LIMIT);
                return -1;
            }
            final UUID o = owner;
            int[] free = Values.ShipAttrMap.keySet().stream().mapToInt(Integer::intValue)
                    .filter(c -> isOriginal(c) && FactionHelper.servesFaction(player, c)
                            && canClaim(server, c, o) == Claim.OK
                            // a player in a faction gets a class of that faction
                            && (FactionHelper.faction(player) < 0
                            || FactionHelper.factionOfClass(c) == FactionHelper.faction(player)))
                    .toArray();
            if (free.length == 0) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:mythic.none")
                        .withStyle(ChatFormatting.YELLOW));
                return -1;
            }
            return free[player.getRandom().nextInt(free.length)];
        }

        if (LegacyItems.getMeta(egg) > 1) { // an egg of a fixed class: meta - 2
            // For example, meta 82 gives class 80, the soldier.
            int cls = LegacyItems.getMeta(egg) - 2;
            // The soldier skips the faction and claim checks. Only the soldier cap applies.
            if (cls == 80) return soldierSlot(server, player, owner) ? cls : -1;
            if (!FactionHelper.servesFaction(player, cls)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:faction.refuses",
                        shipName(cls), FactionHelper.factionName(FactionHelper.faction(player)))
                        .withStyle(ChatFormatting.YELLOW));
                return -1;
            }
            boolean saved = LegacyItems.hasTag(egg) && LegacyItems.getTag(egg).contains("Attrs");
            if (isOriginal(cls) && !saved) {
                // an unsaved original only hatches in creative
                if (!player.isCreative()) {
                    player.sendSystemMessage(Component.translatable("chat.shincolle:original.eggwar")
                            .withStyle(ChatFormatting.YELLOW));
                    return -1;
                }
            }
            Claim c = canClaim(server, cls, owner, saved);
            if (c != Claim.OK) { sendDenied(server, player, cls, c); return -1; }
            return cls;
        }

        // a random egg: a soldier, or by chance a beast
        double chance = LegacyItems.getMeta(egg) == 0 ? ConfigHandler.originalChanceSmall : ConfigHandler.originalChanceLarge;
        if (!soldierSlot(server, player, owner)) return -1;
        // beastChance is a percent, so 5 means a 5% chance. The soldier slot is checked first, so
        // a beast also needs a free slot.
        if (player.getRandom().nextDouble() * 100.0 < ConfigHandler.beastChance) {
            final int f = FactionHelper.faction(player);
            // only beasts of the player's faction; the soldier entry is left out
            int[] mine = Arrays.stream(BEASTS, 0, BEASTS.length - 1)
                    .filter(c -> f < 0 || FactionHelper.factionOfClass(c) == f).toArray();
            // No beast of the player's faction means the roll falls through to a soldier.
            if (mine.length > 0) return mine[player.getRandom().nextInt(mine.length)];
        }
        return 80; // soldier
    }

    /** checks the owner's active soldiers against the player's cap, telling the player when it is full */
    public static boolean soldierSlot(MinecraftServer server, Player player, UUID owner) {
        // Active soldiers are counted by owner, while the cap comes from the hatching player.
        int count = com.brirera.shincolle.capability.SoldierData.get(server).countActive(owner);
        int cap = CommanderHelper.soldierCap(player);
        if (count < cap) return true;
        player.sendSystemMessage(Component.translatable("chat.shincolle:soldier.limit", count, cap)
                .withStyle(ChatFormatting.YELLOW));
        return false;
    }

    private static void sendDenied(MinecraftServer server, Player player, int cls, Claim c) {
        if (c == Claim.LIMIT) {
            player.sendSystemMessage(Component.translatable("chat.shincolle:original.limit",
                    ConfigHandler.originalsPerPlayer).withStyle(ChatFormatting.YELLOW));
        } else {
            OriginalsData.Entry e = data(server).get(cls);
            player.sendSystemMessage(Component.translatable("chat.shincolle:original.taken",
                    shipName(cls), e == null ? "?" : e.ownerName).withStyle(ChatFormatting.YELLOW));
        }
    }

    // ===== as a ship is born ================================================

    /** register a freshly built original and tell the world */
    public static void claim(PlayableShipEntity ship) {
        MinecraftServer server = ship.level().getServer();
        UUID owner = LegacyEntities.ownerUUID(ship);
        if (server == null || owner == null || !isOriginal(ship.getShipClass())) return;
        OriginalsData d = data(server);
        OriginalsData.Entry e = d.get(ship.getShipClass());
        // Re-registering the same owner's held class does nothing and announces nothing. Any other
        // entry is overwritten by put.
        if (e != null && owner.equals(e.owner) && !e.released) return;
        String name = nameOf(server, owner, ship.ownerLabel());
        d.put(ship.getShipClass(), owner, name);
        if (ConfigHandler.originalsAnnounce) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("chat.shincolle:original.joined", shipName(ship.getShipClass()), name)
                            .withStyle(ChatFormatting.AQUA), false);
        }
    }

    /**
     * as an original joins the world: registers it, sends a released one away,
     * removes a stale copy of a fallen one, or logs a duplicate
     */
    public static void onShipLoaded(PlayableShipEntity ship) {
        MinecraftServer server = ship.level().getServer();
        UUID owner = LegacyEntities.ownerUUID(ship);
        if (server == null || owner == null || !isOriginal(ship.getShipClass())) return;
        OriginalsData d = data(server);
        OriginalsData.Entry e = d.get(ship.getShipClass());
        // An unknown class found in the world is registered silently, with no announcement.
        if (e == null) { d.put(ship.getShipClass(), owner, nameOf(server, owner, ship.ownerLabel())); return; }
        if (owner.equals(e.owner)) {
            if (e.released) {
                // a released ship heads for its faction's hall if it should; otherwise it is removed
                if (FactionHelper.shouldLeave(ship) && leaveToHall(ship)) return;
                d.remove(ship.getShipClass());
                lightBeam((ServerLevel) ship.level(), ship.getX(), ship.getY(), ship.getZ(), false);
                ship.discard();
            } else if (e.fallen) {
                LogHelper.info("INFO: originals: removing a stale copy of fallen ship class " + ship.getShipClass());
                ship.discard(); // the fallen original waits as a snapshot in the book
            }
        } else {
            // A duplicate is only logged. The ship stays.
            LogHelper.info("WARN: originals: ship class " + ship.getShipClass() + " of " + nameOf(server, owner, ship.ownerLabel())
                    + " is a duplicate, this original belongs to " + e.ownerName);
        }
    }

    // ===== halls ============================================================

    /** a saved copy of the ship at full health and without its UUID, to spawn it again elsewhere */
    public static CompoundTag snapshotOf(PlayableShipEntity ship) {
        CompoundTag tag = LegacyNbt.saveEntity(ship);
        // loadEntityRecursive picks the type from the "id" key.
        tag.putString("id", EntityType.getKey(ship.getType()).toString());
        tag.putFloat("Health", ship.getMaxHealth());
        // Without these tags, a snapshot taken mid-death, burning or carrying passengers would
        // load that way again.
        tag.remove("DeathTime"); // a corpse must not wake dying again
        tag.remove("HurtTime");
        tag.remove("Passengers");
        tag.remove("active_effects");
        tag.remove("Fire");
        // Without its UUID the copy loads with a fresh one, so it cannot collide with the ship it
        // was taken from.
        tag.remove("UUID");
        return tag;
    }

    /**
     * @return the middle of the nearest hall site of {@code faction} near {@code near},
     *         at least {@code minDist} away, or null
     */
    public static BlockPos hallNear(MinecraftServer server, BlockPos near, int faction, double minDist) {
        SiteIndex.Site site = hallSite(server.overworld(), near, faction, minDist);
        return site == null ? null : middleOf(site);
    }

    /** looks up the hall near {@code near} in the background, so the site index is ready later */
    public static void knowHall(MinecraftServer server, BlockPos near, int faction) {
        // The result is thrown away. Only the side effect on the site index matters.
        ServerLevel ow = server.overworld();
        java.util.concurrent.CompletableFuture.runAsync(
                () -> hallSite(ow, near, faction, 0), net.minecraft.util.Util.backgroundExecutor());
    }

    // one hall lookup in flight per ship
    private static final java.util.Map<PlayableShipEntity, java.util.concurrent.CompletableFuture<BlockPos>> GOING =
            new java.util.WeakHashMap<>();

    /**
     * the ship's hall lookup, started in the background if none is running:
     * from the ship's position in the overworld, else from the world spawn,
     * and only past {@code minDist}
     */
    private static java.util.concurrent.CompletableFuture<BlockPos> going(
            PlayableShipEntity ship, int faction, double minDist) {
        // One lookup per ship, keyed in a WeakHashMap, so an entry disappears with its ship. The
        // start position is read now on the calling thread, and only the site search runs in the
        // background.
        return GOING.computeIfAbsent(ship, s -> {
            ServerLevel ow = s.level().getServer().overworld();
            BlockPos from = s.level() == ow ? s.blockPosition() : LegacyWorld.spawnPos(ow);
            return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try {
                    SiteIndex.Site site = hallSite(ow, from, faction, minDist);
                    return site == null ? null : middleOf(site);
                } catch (Exception e) {
                    LogHelper.info("WARN: originals: the hall of faction " + faction + " near "
                            + from.toShortString() + ": " + e);
                    return null;
                }
            }, net.minecraft.util.Util.backgroundExecutor());
        });
    }

    /** the nearest site of the faction, searched in two widening squares; sites of kind 2 are skipped */
    private static SiteIndex.Site hallSite(ServerLevel ow, BlockPos near, int faction, double minDist) {
        SiteIndex idx = SiteIndex.of(ow);
        // The square of half-width 6000 is searched only when the 2500 square has no match.
        // Distance is Euclidean, so a corner site of the first square can be farther than r.
        for (int r : new int[]{2500, 6000}) {
            SiteIndex.Site best = null;
            double bd = Double.MAX_VALUE;
            for (SiteIndex.Site st : idx.sites(near.getX() - r, near.getZ() - r, near.getX() + r, near.getZ() + r)) {
                int k = st.info().siteKind();
                if (st.info().siteFaction() != faction || k == 2) continue;
                double d = Math.hypot(st.x() - near.getX(), st.z() - near.getZ());
                // minDist skips close sites. The captive path passes 160, so a hall nearer than
                // 160 blocks is passed over.
                if (d >= minDist && d < bd) { bd = d; best = st; }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** the site's centre on its floor level */
    private static BlockPos middleOf(SiteIndex.Site site) {
        // BlockPos.containing floors the site's coordinates.
        return BlockPos.containing(site.x(), site.info().floor(), site.z());
    }

    /** are all chunks within {@code r} blocks of {@code at} loaded */
    private static boolean loaded(ServerLevel ow, BlockPos at, int r) {
        // Block to chunk is >> 4, which floors negatives. For example, x = 100 with r = 32 spans
        // chunks 4 to 8. getChunkNow only looks and never loads.
        for (int cx = (at.getX() - r) >> 4; cx <= (at.getX() + r) >> 4; cx++)
            for (int cz = (at.getZ() - r) >> 4; cz <= (at.getZ() + r) >> 4; cz++)
                if (ow.getChunkSource().getChunkNow(cx, cz) == null) return false;
        return true;
    }

    /** spawn the ship from its snapshot at the hall as an ownerless captain of the faction */
    public static PlayableShipEntity toHall(MinecraftServer server, BlockPos hall, CompoundTag snapshot,
                                   int faction) {
        ServerLevel ow = server.overworld();
        // at a command post, stand where the post says rather than on the post block
        BlockPos at = ow.getBlockState(hall).getBlock() instanceof BlockCommandPost
                ? BlockCommandPost.standAt(ow, hall) : null;
        // Away from a command post, the ship stands on the hall position itself.
        BlockPos to = at != null ? at : hall;
        Entity ent = EntityType.loadEntityRecursive(snapshot, ow,
                new net.minecraft.world.entity.EntitySpawnRequest(
                        net.minecraft.world.entity.EntitySpawnReason.LOAD, false),
                e -> { e.snapTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 180f, 0f); return e; });
        if (ent instanceof PlayableShipEntity ship) {
            // The owner is cleared before makeCaptain, so the ship joins the camp as an ownerless
            // captain.
            ship.setOwnerUUID(null); // a unit of the camp, not of its old admiral
            ship.stopPositionCommand();
            ship.setHealth(ship.getMaxHealth());
            CaptainHelper.makeCaptain(ship, faction, to, ship.getShipLevel());
            ship.resetAI();
            // If the entity is not added, null is returned with no beam. arrive then skips the
            // capsule step.
            if (!ow.addFreshEntity(ship)) return null;
            lightBeam(ow, to.getX() + 0.5, to.getY(), to.getZ() + 0.5, true);
            return ship;
        }
        return null;
    }

    /** spawn the ship at the hall now if its chunks are loaded, else queue it until they are */
    public static void sendToHall(MinecraftServer server, BlockPos hall, CompoundTag snapshot,
                            int faction, boolean downed) {
        OriginalsData.Traveller t = new OriginalsData.Traveller();
        t.at = hall; t.faction = faction; t.downed = downed; t.snapshot = snapshot;
        // With the 32-block area loaded, the ship spawns now. Otherwise it is queued in the saved
        // data until tick finds the area loaded.
        if (loaded(server.overworld(), hall, 32)) { arrive(server, t); return; }
        OriginalsData d = data(server);
        d.travellers().add(t); d.setDirty();
    }

    private static void arrive(MinecraftServer server, OriginalsData.Traveller t) {
        ServerLevel ow = server.overworld();
        // A command post within 24 blocks takes the place of the site centre. A downed ship then
        // looks for a capsule within 8 blocks of that.
        BlockPos post = BlockCommandPost.find(ow, t.at, 24);
        BlockPos hall = post != null ? post : t.at;
        BlockPos cap = t.downed ? BlockHealingCapsule.find(ow, hall, 8) : null;
        // A downed ship spawns above the capsule and is then moved onto it at y + 0.4.
        PlayableShipEntity s = toHall(server, cap != null ? cap.above() : hall, t.snapshot, t.faction);
        if (s != null && cap != null) {
            s.snapTo(cap.getX() + 0.5, cap.getY() + 0.4, cap.getZ() + 0.5);
            // Back at 1 health and downed, downedTick heals it on the capsule.
            s.setDowned(true); s.setHealth(1f);
        }
    }

    // ===== a ship called home ===============================================

    /**
     * sends an original to its faction's hall, clearing a released entry of its owner
     *
     * @return true while the hall lookup runs or once the ship has left; false when no hall is found
     */
    public static boolean leaveToHall(PlayableShipEntity ship) {
        MinecraftServer server = ship.level().getServer();
        if (server == null || !isOriginal(ship.getShipClass())) return false;
        int f = FactionHelper.factionOf(ship);
        java.util.concurrent.CompletableFuture<BlockPos> going = going(ship, f, 0);
        // The future stays in GOING, so the next call reuses it instead of starting a second
        // search. It is removed only once it is done.
        if (!going.isDone()) return true; // the lookup is on its way; ask again
        GOING.remove(ship);
        BlockPos hall = going.join();

        OriginalsData d = data(server);
        OriginalsData.Entry e = d.get(ship.getShipClass());
        // This owner's released entry is cleared even when no hall is found and the ship stays.
        if (e != null && e.released && e.owner != null && e.owner.equals(LegacyEntities.ownerUUID(ship)))
            d.remove(ship.getShipClass());
        if (hall == null) return false;    // no hall: the ship stays

        CompoundTag snap = snapshotOf(ship);
        lightBeam((ServerLevel) ship.level(), ship.getX(), ship.getY(), ship.getZ(), false);
        ship.discard();

        sendToHall(server, hall, snap, f, false);
        return true;
    }

    // ===== falling ==========================================================

    /**
     * an owned original dies: its snapshot is kept in the book and it returns
     * to its owner after the configured delay
     *
     * @return false when the class is someone else's and ordinary death stands
     */
    public static boolean onShipFallen(PlayableShipEntity ship) {
        MinecraftServer server = ship.level().getServer();
        UUID owner = LegacyEntities.ownerUUID(ship);
        if (server == null || owner == null || !isOriginal(ship.getShipClass())) return false;
        OriginalsData d = data(server);
        OriginalsData.Entry e = d.get(ship.getShipClass());
        // A ship whose class has no entry is registered to its owner here and then marked fallen.
        if (e == null || !owner.equals(e.owner)) {
            if (e != null) return false; // someone else's class: let ordinary death stand
            e = d.put(ship.getShipClass(), owner, nameOf(server, owner, ship.ownerLabel()));
        }
        // keep the ship as it is, at full health
        CompoundTag tag = LegacyNbt.saveEntity(ship);
        // Unlike snapshotOf, the UUID is kept here, so the returned ship loads with the same
        // identity it had.
        tag.putString("id", EntityType.getKey(ship.getType()).toString());
        tag.putFloat("Health", ship.getMaxHealth());
        tag.remove("DeathTime");
        tag.remove("HurtTime");
        tag.remove("Passengers");
        tag.remove("active_effects");
        tag.remove("Fire");
        e.snapshot = tag;
        e.fallen = true;
        int minutes = ConfigHandler.originalsReturnMinutes;
        // Home project 1 halves the delay with integer division. For example, 15 becomes 7, and 1
        // stays 1 because of the max.
        if (com.brirera.shincolle.story.Projects.has(
                com.brirera.shincolle.story.Home.HomeData.get(server).plot(owner), com.brirera.shincolle.story.Projects.INFIRMARY))
            minutes = Math.max(1, minutes / 2); // home project 1 halves the wait
        // Game ticks are 20 per second. For example, 30 minutes gives 30 * 60 * 20 = 36000 ticks.
        // The 60L keeps the product in long arithmetic.
        e.returnTick = server.overworld().getGameTime() + minutes * 60L * 20L;
        d.setDirty();
        lightBeam((ServerLevel) ship.level(), ship.getX(), ship.getY(), ship.getZ(), false);

        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:original.fallen",
                shipName(ship.getShipClass()), minutes).withStyle(ChatFormatting.GOLD));
        return true;
    }

    // ===== going down, not gone =============================================

    /**
     * an owned original that would die is downed instead, at 1 health, until it
     * is carried to a healing capsule. False when the hit should stand: a kill
     * command or a fall out of the world.
     */
    public static boolean goDown(PlayableShipEntity ship, DamageSource src) {
        MinecraftServer server = ship.level().getServer();
        UUID owner = LegacyEntities.ownerUUID(ship);
        if (server == null || owner == null || !ConfigHandler.originalsUnique || !isOriginal(ship.getShipClass()))
            return false;
        // A kill command or a fall out of the world still kills.
        if (src.is(DamageTypes.GENERIC_KILL) || src.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        // Health is set to 1 before anything else, so the hit does not end in death.
        ship.setHealth(1f);
        ship.setDowned(true);
        ship.stopRiding();
        ship.ejectPassengers();
        ship.setTarget(null);
        ship.getNavigation().stop();
        ship.setOrderedToWait(true);
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:original.downed",
                shipName(ship.getShipClass()), ship.getBlockX(), ship.getBlockY(), ship.getBlockZ()).withStyle(ChatFormatting.RED));
        return true;
    }

    /** the owner picks up the downed ship and carries it */
    public static void carry(PlayableShipEntity ship, Player player) {
        // Carrying the ship already carried does nothing.
        if (ship.getVehicle() == player) return;
        if (!player.getUUID().equals(LegacyEntities.ownerUUID(ship))) {
            player.sendSystemMessage(Component.translatable("chat.shincolle:original.downedother", ship.getDisplayName())
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The player carries one passenger at most, and a ship riding anything else is not picked
        // up.
        if (!player.getPassengers().isEmpty() || ship.isPassenger()) return; // arms full
        if (ship.startRiding(player, true, true)) {
            player.sendSystemMessage(Component.translatable("chat.shincolle:original.carry", ship.getDisplayName())
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /** each tick while downed: heals over 600 ticks above a capsule, else bleeds particles */
    public static void downedTick(PlayableShipEntity ship) {
        ServerLevel level = (ServerLevel) ship.level();
        ship.setTarget(null); // stay down
        ship.getNavigation().stop();
        if (!ship.isOrderedToWait()) ship.setOrderedToWait(true);

        if (ship.getVehicle() instanceof Player p) {
            // The ship is dropped when the carrier dies, is removed or sneaks. It is not healed
            // while carried.
            if (!p.isAlive() || p.isRemoved() || p.isShiftKeyDown()) ship.stopRiding();
            return;
        }
        if (BlockHealingCapsule.under(ship)) {
            int t = ship.addDownedHeal();
            // The counter advances only above a capsule. For example, t = 300 with 40 max health
            // gives 20, and health never drops below 1.
            ship.setHealth(Math.max(1f, ship.getMaxHealth() * Math.min(1f, t / 600f)));
            if (t % 20 == 0) level.sendParticles(ParticleTypes.HAPPY_VILLAGER, ship.getX(),
                    ship.getY() + 0.8, ship.getZ(), 4, 0.4, 0.3, 0.4, 0);
            // 600 ticks is 30 seconds at 20 ticks per second.
            if (t >= 600) {
                ship.setDowned(false);
                ship.setHealth(ship.getMaxHealth());
                ship.setOrderedToWait(false);
                lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), true);
                ServerPlayer p = LegacyEntities.ownerUUID(ship) != null
                        ? level.getServer().getPlayerList().getPlayer(LegacyEntities.ownerUUID(ship)) : null;
                if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:original.healed",
                        ship.getDisplayName()).withStyle(ChatFormatting.AQUA));
            }
        } else if (ship.tickCount % 10 == 0) {
            level.sendParticles(LegacyDust.of(new Vector3f(0.8f, 0f, 0f), 1.2f),
                    ship.getX(), ship.getY() + 0.3, ship.getZ(), 3, 0.3, 0.1, 0.3, 0);
        }
    }

    // ===== the captive ======================================================

    /** an unowned original in the overworld is falling: start its hall lookup early */
    public static void onFalling(PlayableShipEntity ship) {
        MinecraftServer server = ship.level().getServer();
        if (server == null || LegacyEntities.ownerUUID(ship) != null
                || !isOriginal(ship.getShipClass())
                || ship.level() != server.overworld()) return;
        // 160 matches toCapsule, so the future started here is the one toCapsule reuses.
        going(ship, FactionHelper.factionOf(ship), 160);
    }

    /**
     * an unowned original in the overworld that would die is sent downed to a
     * healing capsule in its faction's hall
     *
     * @return true when the ship is sent to a hall
     */
    public static boolean toCapsule(PlayableShipEntity ship) {
        MinecraftServer server = ship.level().getServer();
        if (server == null || LegacyEntities.ownerUUID(ship) != null
                || !isOriginal(ship.getShipClass())) return false;
        // Ships outside the overworld return false and die normally.
        if (ship.level() != server.overworld()) return false; // only ships in the overworld go to a hall
        int f = FactionHelper.factionOf(ship);
        // only a finished lookup that found no hall lets the ship die
        java.util.concurrent.CompletableFuture<BlockPos> going = going(ship, f, 160);
        // The future is taken out of the map whether or not it is done. A pending one is finished
        // through whenComplete below, and the next fall starts a new lookup.
        GOING.remove(ship);
        BlockPos hall = going.isDone() ? going.join() : null;
        // Only a finished lookup that found no hall returns false, so ordinary death applies. A
        // lookup still running counts as a hall on its way.
        if (going.isDone() && hall == null) return false;
        CompoundTag snap = snapshotOf(ship);
        lightBeam(server.overworld(), ship.getX(), ship.getY(), ship.getZ(), false);
        if (hall != null) {
            sendToHall(server, hall, snap, f, true);
        } else {
            // the lookup is still running: send the ship once it answers
            going.whenComplete((at, err) -> server.execute(() -> {
                if (at != null) sendToHall(server, at, snap, f, true);
            }));
        }
        return true;
    }

    // ===== the hour =========================================================

    /** once a second: spawn queued ships whose hall is loaded, and return fallen originals when due */
    public static void tick(MinecraftServer server) {
        // Runs on every 20th server tick, once a second.
        if (server.getTickCount() % 20 != 0) return;
        OriginalsData d = data(server);
        // queued ships wait until the chunks around their hall are loaded
        if (!d.travellers().isEmpty()) {
            ServerLevel ow = server.overworld();
            // The list is copied because entries are removed from it inside the loop.
            for (OriginalsData.Traveller t : new java.util.ArrayList<>(d.travellers())) {
                if (!loaded(ow, t.at, 32)) continue;
                // The traveller is removed and saved before it spawns, so it is dropped even when
                // toHall returns null.
                d.travellers().remove(t); d.setDirty();
                arrive(server, t);
            }
        }
        // Queued travellers are handled even with originalsUnique off. Only the returns of fallen
        // ships depend on it.
        if (!ConfigHandler.originalsUnique) return;
        long now = server.overworld().getGameTime();
        for (var en : d.entries().entrySet()) {
            OriginalsData.Entry e = en.getValue();
            // Released entries are never returned, and neither are entries without a snapshot or
            // not yet due.
            if (!e.fallen || e.released || e.snapshot == null || now < e.returnTick) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(e.owner);
            // The owner must be online and alive. Until then the entry stays fallen and is checked
            // again each second.
            if (p == null || !p.isAlive()) continue; // wait until the owner is online and alive
            // A false return leaves the entry fallen with its snapshot, to be tried again on the
            // next second.
            if (returnToAdmiral(p, en.getKey(), e)) { e.fallen = false; e.snapshot = null; d.setDirty(); }
        }
    }

    /**
     * spawns a fallen original at its command post if that still stands,
     * else two blocks in front of its owner
     *
     * @return false to wait and try again later
     */
    public static boolean returnToAdmiral(ServerPlayer admiral, int shipClass, OriginalsData.Entry e) {
        // back to its command post, in whatever dimension that is
        if (e.snapshot.contains("SCPost") && e.snapshot.contains("SCPostDim")) {
            ServerLevel pl = admiral.level().getServer().getLevel(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.Identifier.parse(e.snapshot.getStringOr("SCPostDim", ""))));
            // The post is stored as a packed long position.
            BlockPos post = BlockPos.of(e.snapshot.getLongOr("SCPost", 0L));
            if (pl != null) {
                // getChunk loads the chunk synchronously, so the block check below reads the real
                // block.
                pl.getChunk(post); // load the post's chunk
                BlockPos at = pl.getBlockState(post).getBlock() instanceof com.brirera.shincolle.block.BlockCommandPost
                        ? com.brirera.shincolle.block.BlockCommandPost.standAt(pl, post) : null;
                if (at != null) {
                    Entity ent = EntityType.loadEntityRecursive(e.snapshot, pl,
                            new net.minecraft.world.entity.EntitySpawnRequest(
                                    net.minecraft.world.entity.EntitySpawnReason.LOAD, false),
                            en -> { en.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180f, 0f); return en; });
                    if (ent instanceof PlayableShipEntity ship) {
                        ship.setHealth(ship.getMaxHealth());
                        // If the ship cannot be added at the post, it falls through to spawning at
                        // the owner.
                        if (pl.addFreshEntity(ship)) {
                            lightBeam(pl, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, true);
                            admiral.sendSystemMessage(Component.translatable("chat.shincolle:post.returned",
                                    shipName(shipClass), post.getX(), post.getY(), post.getZ())
                                    .withStyle(ChatFormatting.AQUA));
                            return true;
                        }
                    }
                }
                // the post is gone: the ship comes to its owner instead
            }
        }
        ServerLevel level = admiral.level();
        // Two blocks along the horizontal part of the look vector. Facing flat along +x gives x +
        // 2, and looking straight down gives almost no offset.
        double x = admiral.getX() + admiral.getLookAngle().x * 2;
        double z = admiral.getZ() + admiral.getLookAngle().z * 2;
        double y = admiral.getY();
        // Yaw + 180 turns the ship to face its owner.
        Entity ent = EntityType.loadEntityRecursive(e.snapshot, level,
                new net.minecraft.world.entity.EntitySpawnRequest(
                        net.minecraft.world.entity.EntitySpawnReason.LOAD, false),
                en -> { en.snapTo(x, y, z, admiral.getYRot() + 180f, 0f); return en; });
        if (ent instanceof PlayableShipEntity ship) {
            ship.setHealth(ship.getMaxHealth());
            // A false return keeps the entry fallen for the next try.
            if (!level.addFreshEntity(ship)) return false;
            lightBeam(level, x, y, z, true);
            admiral.sendSystemMessage(Component.translatable("chat.shincolle:original.returned",
                    shipName(shipClass)).withStyle(ChatFormatting.AQUA));
            return true;
        }
        return false;
    }

    // ===== letting go =======================================================

    /**
     * give the class up: loaded copies are removed and the entry cleared; if no
     * copy is loaded and the ship has not fallen, the entry is marked released
     */
    public static boolean release(MinecraftServer server, int shipClass, Player by) {
        OriginalsData d = data(server);
        OriginalsData.Entry e = d.get(shipClass);
        if (e == null) return false;
        // A null player is the server itself. An operator may release another player's class.
        if (by != null && !by.getUUID().equals(e.owner) && !EntityHelper.checkOP(by)) return false;

        boolean found = false;
        // Every loaded entity in every level is scanned. Only ships of this class owned by the
        // entry's owner are removed, so another player's duplicate stays.
        for (ServerLevel level : server.getAllLevels()) {
            // Collected before discarding, so the level's entity list is not changed while it is
            // being iterated.
            var list = new java.util.ArrayList<PlayableShipEntity>();
            for (Entity ent : level.getAllEntities())
                if (ent instanceof PlayableShipEntity s && s.getShipClass() == shipClass
                        && e.owner.equals(LegacyEntities.ownerUUID(s))) list.add(s);
            for (PlayableShipEntity s : list) {
                lightBeam(level, s.getX(), s.getY(), s.getZ(), false);
                s.discard();
                found = true;
            }
        }
        // A fallen class loses its snapshot along with the entry, so it never returns.
        if (found || e.fallen) {
            d.remove(shipClass);
        } else {
            // An unloaded copy meets the released entry in onShipLoaded.
            e.released = true; e.snapshot = null; d.setDirty(); // the unloaded copy is dealt with when it loads
        }
        server.getPlayerList().broadcastSystemMessage(Component.translatable("chat.shincolle:original.released",
                shipName(shipClass), e.ownerName).withStyle(ChatFormatting.GRAY), false);
        return true;
    }

    // ===== transfer =========================================================

    /** the class changes hands with the ship: the book is rewritten to the receiver */
    public static void transfer(PlayableShipEntity ship, Player newOwner) {
        MinecraftServer server = ship.level().getServer();
        if (server == null || !isOriginal(ship.getShipClass())) return;
        // The receiver takes the class with no claim limit check.
        data(server).put(ship.getShipClass(), newOwner.getUUID(), newOwner.getGameProfile().name());
    }

    // ===== drops ============================================================

    /** may this kill drop an egg: the configured chance by rank, never for an original class */
    public static boolean canDropEgg(MinecraftServer server, int shipClass, int rank, Random rand) {
        double[] ch = ConfigHandler.originalsDropChance;
        // The rank is clamped into the table. For example, with 4 chances rank 7 uses index 3 and
        // rank -1 uses index 0.
        double chance = ch[Math.max(0, Math.min(rank, ch.length - 1))];
        // The chance is a percent, so 2.5 means a 2.5% chance.
        if (rand.nextDouble() * 100.0 >= chance) return false;
        if (isOriginal(shipClass)) return false;
        if (server == null) return true;
        OriginalsData.Entry e = data(server).get(shipClass);
        return e == null || e.released;
    }

    // ===== the light ========================================================

    /** a particle beam and a beacon sound where a ship arrives or leaves */
    public static void lightBeam(ServerLevel level, double x, double y, double z, boolean arrive) {
        // This draws 60 layers, from dy = 0 to 23.6 in steps of 0.4.
        for (double dy = 0; dy < 24; dy += 0.4)
            level.sendParticles(ParticleTypes.END_ROD, x, y + dy, z, 2, 0.08, 0.1, 0.08, 0.005);
        level.sendParticles(ParticleTypes.FIREWORK, x, y + 1, z, 30, 0.4, 0.6, 0.4, 0.05);
        level.playSound(null, x, y, z,
                arrive ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL,
                1f, arrive ? 1.2f : 0.9f);
    }

    // ===== beasts ===========================================================

    /** beast classes, never originals; the last entry (80) is the soldier, left out of random beast rolls */
    private static final int[] BEASTS = {0, 1, 2, 3, 93, 94, 98, 99, 80};
    private static final int HALL_R = 24;
}

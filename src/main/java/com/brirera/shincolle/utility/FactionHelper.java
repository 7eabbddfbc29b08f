/*
 * Holds the faction rules for players: which side they are on, merit and rank, passive buffs,
 * friendly-fire checks and what deserting costs. Per-player state is the FactionData record
 * returned by data(). Methods that change it mark FactionData dirty, and lookups made off the
 * server fall back to NONE. init() registers a server tick that calls applyAbilities every 40
 * ticks, and addMerit and loseMerit also call it at once when the rank changes. desert() clears
 * the record and raises the fleet generation that onShipJoined stamps on ships and shouldLeave
 * compares against.
 */
package com.brirera.shincolle.utility;

import com.brirera.shincolle.capability.FactionData;
import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyWorld;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.IShipOwner;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.handler.ConfigHandler;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * 陣營規則集中地：加入 / 功勳 / 陣營能力 / 逃兵後果。
 *
 * <p>陣營：0=深海、1=艦魂、-1=尚無。功勳決定軍銜（0..5），軍銜決定陣營被動 buff。
 */
public final class FactionHelper {
    /**
     * Faction ids are stored as plain ints in FactionData. enemyOf relies on ABYSSAL and KANMUSU
     * being 0 and 1, because it can pick one with rand.nextInt(2).
     */
    public static final int NONE = -1, ABYSSAL = 0, KANMUSU = 1;
    /** 艦魂（KANMUSU）艦種 id；其餘艦種屬深海。 */
    private static final java.util.Set<Integer> KANMUSU_CLASSES = java.util.Set.of(
            36, 37, 38, 39, 46, 47, 48, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 81, 83, 84, 98);
    /** 各軍銜所需功勳 (index 0..5 = 二等水兵 / 上等水兵 / 士官 / 少尉 / 艦長 / 提督)。 */
    public static final int[] RANK_MERIT = {0, 40, 120, 300, 700, 1500};
    /**
     * Parallel to RANK_MERIT, index for index. These words only build translation keys in
     * rankName.
     */
    public static final String[] RANKS = {"seaman", "corporal", "sergeant", "lieutenant", "captain", "admiral"};

    private FactionHelper() {}

    /** 註冊陣營被動的 tick 迴圈（每 40 tick 重算效果；深海陣營移除不祥之兆）。 */
    public static void init() {
        // SafeTick.run wraps the body under the label "factions". Because the check runs at the
        // end of each server tick, buffs are refreshed on ticks 0, 40, 80 and so on.
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("factions", () -> {
            if (server.getTickCount() % 40 != 0) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                applyAbilities(p);
                // Bad Omen is removed here on the same 40-tick cycle. It may therefore sit on an
                // abyssal player for up to 40 ticks before it goes.
                if (p.hasEffect(MobEffects.BAD_OMEN) && faction(p) == ABYSSAL)
                    p.removeEffect(MobEffects.BAD_OMEN);
            }
        }));
    }

    /** raider 是否放過這個目標：深海陣營的玩家 / 村民不受襲擊，除非對方先攻擊過 raider。 */
    public static boolean raiderSpares(net.minecraft.world.entity.LivingEntity raider,
                                       net.minecraft.world.entity.LivingEntity target) {
        // Always false on the client. It is also false when the target was the last mob to hurt
        // the raider, so hitting a raider cancels the protection.
        if (raider.level().isClientSide() || raider.getLastHurtByMob() == target) return false;
        if (target instanceof Player p) {
            // The server check is needed because faction() reads saved data that only exists on
            // the server.
            return p.level().getServer() != null && faction(p) == ABYSSAL;
        }
        if (target instanceof com.brirera.shincolle.entity.npc.EntityFactionVillager v) {
            return v.getFaction() == ABYSSAL;
        }
        return false;
    }

    /** 玩家是否免疫不祥之兆：只有深海陣營。 */
    public static boolean blocksBadOmen(net.minecraft.world.entity.LivingEntity e) {
        // Only ServerPlayer instances can match, so on the client this is always false.
        return e instanceof ServerPlayer p && faction(p) == ABYSSAL;
    }

    /**
     * Any class id not listed in KANMUSU_CLASSES, including unknown or negative ids, counts as
     * ABYSSAL. There is no NONE result here.
     */
    public static int factionOfClass(int shipClass) {
        return KANMUSU_CLASSES.contains(shipClass) ? KANMUSU : ABYSSAL;
    }

    /** 艦體 / 官兵的陣營：有外觀的官兵依外觀，艦體依艦種；其餘為 NONE。 */
    public static int factionOf(Entity e) {
        // A soldier's look takes priority over everything else. A soldier without a look falls
        // through and ends up as NONE unless it is also a ship entity.
        if (e instanceof ISoldier s && s.hasLook())
            return com.brirera.shincolle.entity.soldier.SoldierLook.get(s.getLook(), com.brirera.shincolle.entity.soldier.SoldierLook.FACTION);
        if (e instanceof PlayableShipEntity s) return factionOfClass(s.getShipClass());
        if (e instanceof BasicEntityShipHostile s) return factionOfClass(s.getShipClass());
        return NONE;
    }

    /**
     * 友軍誤傷判定：玩家受到的這次傷害是否來自友軍。
     *
     * <p>攻擊者取自 {@link DamageSource#getEntity()}，再往根因解析（彈 → 發射者、
     * {@link IShipOwner} → host，最多 3 層；host 為玩家時停下）。
     */
    public static boolean friendlyHit(Player p, DamageSource src) {
        Entity e = src.getEntity();
        if (e == null) return false;
        // Each pass unwraps one step: a projectile to its owner, or a non-ship IShipOwner to its
        // non-player host. Example: an arrow shot by a summon of a ship resolves arrow → summon →
        // ship in two passes. The limit of 3 stops owner cycles from looping forever.
        for (int i = 0; i < 3; i++) {
            if (e instanceof Projectile pr && pr.getOwner() != null && pr.getOwner() != e) {
                e = pr.getOwner();
                continue;
            }
            // 非艦體的 IShipOwner（召喚物等）歸到其 host
            if (!(e instanceof com.brirera.shincolle.entity.PlayableShipEntity)
                    && !(e instanceof com.brirera.shincolle.entity.BasicEntityShipHostile)
                    && e instanceof IShipOwner host
                    && host.getHostEntity() != null && host.getHostEntity() != e
                    && !(host.getHostEntity() instanceof Player)) {
                e = host.getHostEntity();
                continue;
            }
            break;
        }
        // Self-inflicted damage never counts as friendly. Off the server there is no faction data,
        // so the answer is false there too.
        if (e == null || e == p) return false;
        if (p.level().getServer() == null) return false;
        int f = faction(p);
        if (f == NONE) return false;   // 尚無陣營不算友軍
        // 正以玩家為目標的生物不算友軍
        if (e instanceof Mob me2 && me2.getTarget() == p) return false;
        // Entities carrying either mark tag are never treated as friendly, whatever they are or
        // whoever owns them.
        if (e.entityTags().contains("sc_mark") || e.entityTags().contains("sc_markguard"))
            return false;
        // When an owned entity has an owner, the answer is final and the later checks are skipped.
        // It is friendly if the player owns it, or if the owner is online and in the player's
        // faction. An owner who is offline makes getPlayer return null, so the instanceof test
        // fails and the result is false.
        if (e instanceof OwnableEntity own) {
            UUID owner = LegacyEntities.ownerUUID(own);
            if (owner != null)
                return owner.equals(p.getUUID())
                        || ((Object) p.level().getServer().getPlayerList().getPlayer(owner)
                            instanceof ServerPlayer op && faction(op) == f);
        }
        // 戰事 boss：同陣營或其提督即為友軍
        if (e instanceof com.brirera.shincolle.entity.boss.EntityBoss boss) {
            // A boss counts as friendly either through its faction or because this player is its
            // admiral, even if the factions differ.
            return boss.faction() == f || p.getUUID().equals(boss.admiral());
        }
        // 同陣營的戰事守軍為友軍
        if (e.entityTags().contains(com.brirera.shincolle.story.Battle.garrisonTag(f))) return true;
        // Only soldiers get this last check, and factionOf uses their look. Any other entity that
        // reaches this point is not friendly.
        return e instanceof ISoldier && factionOf(e) == f;
    }

    /**
     * Only valid on the server, since it dereferences getServer(). faction() and the other callers
     * either check this first or run only server-side.
     */
    public static FactionData.Admiral data(Player p) {
        return FactionData.get(p.level().getServer()).get(p.getUUID());
    }

    /** 玩家陣營；{@link FactionHelper#NONE} 尚無。不在伺服端時回 NONE。 */
    public static int faction(Player p) {
        return p.level().getServer() == null ? NONE : data(p).faction;
    }

    /** 依功勳換算軍銜等級 index（0..5）。 */
    public static int rank(int merit) {
        int r = 0;
        // Ends with the highest index whose threshold is met. Example: merit 350 passes 0, 40, 120
        // and 300 but not 700, giving 3 (lieutenant). Merit below 0 stays at 0.
        for (int i = 0; i < RANK_MERIT.length; i++) if (merit >= RANK_MERIT[i]) r = i;
        return r;
    }

    public static int rank(Player p) {
        return rank(data(p).merit);
    }

    /**
     * Any value other than KANMUSU or ABYSSAL, including NONE, gets the "none" label.
     */
    public static Component factionName(int faction) {
        return Component.translatable(faction == KANMUSU ? "gui.shincolle:faction.kanmusu"
                : faction == ABYSSAL ? "gui.shincolle:faction.abyssal" : "gui.shincolle:faction.none");
    }

    public static Component rankName(int rank) {
        // The index is clamped to 0..5, so out-of-range ranks show seaman or admiral rather than
        // throwing.
        return Component.translatable("gui.shincolle:rank." + RANKS[Math.max(0, Math.min(rank, RANKS.length - 1))]);
    }

    /** 玩家的敵對陣營；未定陣營則隨機。 */
    public static int enemyOf(Player p, RandomSource rand) {
        int f = p == null ? NONE : faction(p);
        // A player who is null or has no faction gets a random enemy of 0 or 1, that is ABYSSAL or
        // KANMUSU.
        return f == ABYSSAL ? KANMUSU : f == KANMUSU ? ABYSSAL : rand.nextInt(2);
    }

    /** 加入陣營；逃兵冷卻未過則只提示剩餘分鐘。 */
    public static void join(ServerPlayer p, int faction) {
        FactionData.Admiral a = data(p);
        long wait = rejoinMinutes(p);
        // While the desertion cooldown runs, the player is only told the remaining minutes and
        // nothing changes.
        if (wait > 0) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:faction.rejoinwait",
                    wait).withStyle(ChatFormatting.YELLOW));
            return;
        }
        a.faction = faction;
        // Marked dirty so the new faction is saved. The story and bond hooks run after the change,
        // so they see the new faction.
        FactionData.get(p.level().getServer()).setDirty();
        p.sendSystemMessage(Component.translatable("chat.shincolle:faction.joined",
                factionName(faction)).withStyle(ChatFormatting.GOLD));
        com.brirera.shincolle.story.StoryHelper.onJoined(p, faction);
        com.brirera.shincolle.story.Bond.onJoin(p, faction);
    }

    /** 艦體加入時寫入主人目前的艦隊世代。 */
    public static void onShipJoined(ServerPlayer p, PlayableShipEntity ship) {
        FactionData.Admiral a = data(p);
        // The ship records the owner's current generation. Once desert() raises the owner's
        // generation, shouldLeave reports this ship as stale.
        ship.setFleetGen(a.fleetGen);
    }

    /** 召船行為把關：未選陣營不得召船，提示後回 false 由呼叫端中止。 */
    public static boolean requireFaction(Player p) {
        // On the client this never blocks, and it always returns true there.
        if (p.level().getServer() != null && faction(p) == NONE) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:faction.required")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        return true;
    }

    /**
     * 玩家能否使用此艦種：尚無陣營、艦種 80 或非 Originals 艦種一律可以；
     * 其餘須與玩家同陣營。
     */
    public static boolean servesFaction(Player p, int shipClass) {
        int f = faction(p);
        // On the client faction() is NONE, so this is always true there. Class 80 and
        // non-Originals classes are open to every faction.
        if (f == NONE || shipClass == 80 || !OriginalsHelper.isOriginal(shipClass)) return true;
        return factionOfClass(shipClass) == f;
    }

    /** 增加功勳；升階時通知、播放音效並重算陣營被動。 */
    public static void addMerit(ServerPlayer p, int merit) {
        FactionData.Admiral a = data(p);
        // Players with no faction earn nothing, and amounts of zero or less are ignored.
        if (a.faction == NONE || merit <= 0) return;
        int before = rank(a.merit);
        a.merit += merit;
        FactionData.get(p.level().getServer()).setDirty();
        int after = rank(a.merit);
        // Example: merit 110 + 20 = 130 moves the rank from 1 to 2, so the player is promoted, a
        // sound plays and buffs are reapplied at once instead of waiting for the next 40-tick
        // pass.
        if (after > before) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:faction.promoted",
                    rankName(after), factionName(a.faction)).withStyle(ChatFormatting.GOLD));
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6F, 1f);
            applyAbilities(p);
        }
    }

    /**
     * 扣除功勳 —— {@link #addMerit} 的鏡像，最多扣到 0。
     * 掉階時通知、播放音效並重算陣營被動。
     */
    public static void loseMerit(ServerPlayer p, int merit) {
        FactionData.Admiral a = data(p);
        if (a.faction == NONE || merit <= 0) return;
        int before = rank(a.merit);
        // The loss is capped at current merit. Example: 50 merit minus 100 removes 50, leaves 0
        // and drops rank 1 to 0.
        int lost = Math.min(merit, a.merit);
        a.merit -= lost;
        FactionData.get(p.level().getServer()).setDirty();
        // When merit is already 0, nothing is lost and no message is sent.
        if (lost > 0)
            p.sendSystemMessage(Component.translatable("chat.shincolle:faction.lost",
                    lost).withStyle(ChatFormatting.RED));
        int after = rank(a.merit);
        if (after < before) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:faction.demoted",
                    rankName(after)).withStyle(ChatFormatting.DARK_RED));
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6F, 0.8F);
            applyAbilities(p);
        }
    }

    /**
     * 玩家擊敗敵對陣營單位時的功勳獎勵；敵艦依規模等級給更多。
     */
    public static void onEnemyDefeated(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim) {
        int f = faction(p);
        if (f == NONE) return;
        int vf = factionOf(victim);
        // 無陣營或同陣營單位不給功勳
        if (vf == NONE || vf == f) return;
        // Only hostile ship entities have a scale level, so every other victim counts as level 0.
        int rank = victim instanceof BasicEntityShipHostile h ? h.getScaleLevel() : 0;
        // Scale 3 or more gives 20 merit, 2 gives 10, 1 gives 3, and anything else gives 1.
        addMerit(p, rank >= 3 ? 20 : rank == 2 ? 10 : rank == 1 ? 3 : 1);
    }

    /** 逃兵重新加入前剩餘的分鐘數；0 表示可加入。 */
    public static long rejoinMinutes(ServerPlayer p) {
        long left = data(p).rejoinTick - p.level().getServer().overworld().getGameTime();
        // Rounds up to whole minutes of 1200 ticks. Example: 1 tick left gives 1, 1200 gives 1,
        // and 1201 gives 2.
        return left <= 0 ? 0 : (left + 1199) / 1200;
    }

    /**
     * 逃兵後果：清除陣營、設定重新加入冷卻、功勳歸零、艦隊世代 +1。
     * 玩家名下的 Originals（場上本體或已沉沒且有快照者）送往所屬陣營的港口；
     * 已送走的移除紀錄，其餘釋出。其他自有艦體（羈絆艦除外）一律離場，現役官兵清除。
     */
    public static void desert(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        FactionData.Admiral a = data(p);
        int oldFaction = a.faction;
        a.faction = NONE;
        a.deserted = oldFaction;
        // The cooldown is measured against overworld game time, in config minutes times 1200
        // ticks. rejoinMinutes reads it back the same way.
        a.rejoinTick = server.overworld().getGameTime()
                + ConfigHandler.desertRejoinMinutes * OVERWORLD_MIN;
        a.merit = 0;
        // The generation is raised before any ships are handled. From then on, shouldLeave reports
        // every unbonded ship stamped with the old generation.
        a.fleetGen++;                   // 舊世代艦體作廢
        FactionData.get(server).setDirty();
        // 玩家名下、尚未釋出的 Originals
        OriginalsData od = OriginalsData.get(server);
        // This list is taken before anything is moved. The final loop uses it to decide, for each
        // class, whether to remove its record or release it.
        java.util.List<Integer> owned = new java.util.ArrayList<>();
        for (var en : od.entries().entrySet())
            if (!en.getValue().released && p.getUUID().equals(en.getValue().owner))
                owned.add(en.getKey());
        java.util.Map<Integer, net.minecraft.core.BlockPos> halls = new java.util.HashMap<>();
        // Halls are searched near the player when they are in the overworld, otherwise near the
        // overworld spawn.
        net.minecraft.core.BlockPos near = p.level() == server.overworld()
                ? p.blockPosition() : LegacyWorld.spawnPos(server.overworld());
        java.util.List<Component> gone = new java.util.ArrayList<>();
        java.util.Set<Integer> moved = new java.util.HashSet<>();
        // 場上的 Originals 本體
        for (var level : server.getAllLevels()) {
            // Matches are collected into a list first, so discard() is never called while the
            // level's entities are being iterated.
            var list = new java.util.ArrayList<PlayableShipEntity>();
            for (var en : level.getAllEntities())
                if (en instanceof PlayableShipEntity s && !s.isRemoved()
                        && p.getUUID().equals(LegacyEntities.ownerUUID(s))
                        && OriginalsHelper.isOriginal(s.getShipClass())) list.add(s);
            for (PlayableShipEntity s : list) {
                int f = factionOf(s);
                // Each faction's hall is looked up once and reused for the later ships and
                // snapshots of that faction.
                net.minecraft.core.BlockPos hall = halls.computeIfAbsent(f,
                        k -> OriginalsHelper.hallNear(server, near, k, 0));
                if (hall == null) continue;      // 找不到港口 → 保留本體
                // The snapshot and display name are taken before discard(), because the entity is
                // gone afterwards.
                net.minecraft.nbt.CompoundTag snap = OriginalsHelper.snapshotOf(s);
                Component name = s.getDisplayName();
                OriginalsHelper.lightBeam(level, s.getX(), s.getY(), s.getZ(), false);
                s.discard();
                OriginalsHelper.sendToHall(server, hall, snap, f, false);
                // Recording the class stops the snapshot loop from sending the same ship twice.
                moved.add(s.getShipClass());
                gone.add(name);
            }
        }
        // 已沉沒但留有快照的 Originals
        for (int cls : owned) {
            if (moved.contains(cls)) continue;   // 場上已送走的不重複
            OriginalsData.Entry e = od.get(cls);
            // Only classes marked fallen that still have a snapshot are sent from saved data.
            if (e == null || !e.fallen || e.snapshot == null) continue;
            int f = factionOfClass(cls);
            net.minecraft.core.BlockPos hall = halls.computeIfAbsent(f,
                    k -> OriginalsHelper.hallNear(server, near, k, 0));
            if (hall == null) continue;
            OriginalsHelper.sendToHall(server, hall, e.snapshot, f, false);
            moved.add(cls);
            gone.add(OriginalsHelper.shipName(server, e.snapshot, cls));
        }
        // 已送港者移除紀錄，其餘釋出
        for (int cls : owned) {
            // Classes that reached a hall lose their record. Every other owned class is released.
            if (moved.contains(cls)) { od.remove(cls); continue; }
            OriginalsHelper.release(server, cls, null);
        }
        if (!gone.isEmpty()) {
            MutableComponent names = Component.empty();
            for (int i = 0; i < gone.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(gone.get(i));
            }
            // 訊息只列其中一處港口座標
            net.minecraft.core.BlockPos hallPos = halls.values().stream()
                    .filter(java.util.Objects::nonNull).findFirst().orElse(near);
            // Sends a single message listing all departed ships, joined with commas, with one
            // hall's X and Z.
            p.sendSystemMessage(Component.translatable("chat.shincolle:faction.originals_left",
                    names, hallPos.getX(), hallPos.getZ()).withStyle(ChatFormatting.GOLD));
        }
        // 其餘自有艦體一律離場
        for (var level : server.getAllLevels()) {
            var list = new java.util.ArrayList<PlayableShipEntity>();
            // The same scan runs again over all owned ships, not only Originals, skipping bonded
            // ones and those already removed.
            for (var en : level.getAllEntities())
                if (en instanceof PlayableShipEntity s && p.getUUID().equals(LegacyEntities.ownerUUID(s))
                        && !s.isRemoved()
                        && !com.brirera.shincolle.story.Bond.is(s)) list.add(s);   // 羈絆艦不受逃兵波及
            for (PlayableShipEntity s : list) {
                    OriginalsHelper.lightBeam(level, s.getX(), s.getY(), s.getZ(), false);
                    s.discard();
                }
        }
        // 清除玩家的現役官兵
        SoldierData.get(server).clearActive(p.getUUID());
        p.sendSystemMessage(Component.translatable("chat.shincolle:faction.deserted",
                factionName(oldFaction), ConfigHandler.desertRejoinMinutes).withStyle(ChatFormatting.RED));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1f, 0.6F);
        com.brirera.shincolle.story.Bond.onDesert(p);
    }

    /** 艦體是否屬於主人的舊艦隊世代而應離場；羈絆艦一律留下。 */
    public static boolean shouldLeave(PlayableShipEntity ship) {
        // Bonded ships stay whatever their generation. Ships with no owner or no server also never
        // leave.
        if (com.brirera.shincolle.story.Bond.is(ship)) return false;
        UUID owner = LegacyEntities.ownerUUID(ship);
        if (owner == null) return false;
        net.minecraft.server.MinecraftServer server = ship.level().getServer();
        // Example: a ship stamped with generation 2 whose owner has deserted once more (generation
        // 3) must leave.
        return server != null && ship.getFleetGen() < FactionData.get(server).fleetGen(owner);
    }

    /** 每分鐘的 tick 數。 */
    private static final long OVERWORLD_MIN = 20 * 60;

    // ---- 軍銜被動：定期續補短效藥水 ----
    /** 給短時（70 tick）被動效果 —— 每 40 tick 續補一次，條件不符即停止續補、自然消退。 */
    private static void give(Player p, net.minecraft.core.Holder<MobEffect> e, int amp) {
        // The effect lasts 70 ticks but is refreshed every 40, so it never lapses while the
        // condition holds. It is flagged ambient, with no particles but a visible icon.
        p.addEffect(new MobEffectInstance(e, 70, amp, true, false, true));
    }

    /**
     * Each call only adds or refreshes short effects; it never removes any. Buffs that stop
     * qualifying simply run out within 70 ticks.
     */
    public static void applyAbilities(ServerPlayer p) {
        // Does nothing if faction abilities are turned off in the config, and skips spectators.
        if (!ConfigHandler.factionAbilities || p.isSpectator()) return;
        FactionData.Admiral a = data(p);
        if (a.faction == NONE) return;
        int rank = rank(a.merit);
        // Night means the player's level is not bright outside. The water test is whether the
        // player is in water.
        boolean night = !p.level().isBrightOutside();
        boolean water = p.isInWater();
        // Ranks stack, so each tier adds to the lower ones. Example: an abyssal rank-3 player on
        // land at night gets only Regeneration, since the tier-1 and tier-2 buffs need water.
        if (a.faction == ABYSSAL) {
            // 深海：水中與夜間
            if (rank >= 1 && water) give(p, MobEffects.WATER_BREATHING, 0);
            if (rank >= 2 && water) { give(p, MobEffects.DOLPHINS_GRACE, 0); give(p, MobEffects.NIGHT_VISION, 0); }
            if (rank >= 3 && night) give(p, MobEffects.REGENERATION, 0);
            if (rank >= 4 && night) give(p, MobEffects.STRENGTH, 0);
            if (rank >= 5 && night) give(p, MobEffects.RESISTANCE, 0);
        } else {
            // 艦魂：白天與陸上
            if (rank >= 1) give(p, MobEffects.HASTE, 0);
            if (rank >= 2 && !night && !water) give(p, MobEffects.SPEED, 0);
            if (rank >= 3 && !night) give(p, MobEffects.REGENERATION, 0);
            if (rank >= 4 && !night) give(p, MobEffects.STRENGTH, 0);
            if (rank >= 5 && !night) give(p, MobEffects.RESISTANCE, 0);
        }
    }
}

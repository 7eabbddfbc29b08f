/*
 * Holds the server-side logic for faction captains: promoting a ship to a captain, fitting its
 * kit, keeping it at its post, choosing player targets and dropping loot when it dies. It also
 * decides whether a player may win a captain over through ordered ally checks, and then turns that
 * captain into the player's own ship. A server tick hook puts short Strength and Resistance
 * effects on a player's soldiers near that player's living originals. The ship's captain faction
 * and home post, set in makeCaptain, are what tick, allyState, ally and onDefeated read back.
 */
package com.brirera.shincolle.npc;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.construction.EquipRoll;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.utility.TargetHelper;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Commander logic. Captains guard their command post, engage nearby players outside
 * their faction, carry a fixed equipment kit and drop loot when defeated. Living
 * originals buff their owner's nearby soldiers.
 */
public final class CaptainHelper {

    private CaptainHelper() {}

    /**
     * The lambda is passed to SafeTick.run under the label "commanders", so the soldier buff pass
     * runs at the end of every server tick once init has been called.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) 
                s -> SafeTick.run("commanders", () -> tickCommanders(s)));
    }

    /** Promote a ship to a faction captain stationed at the given post. */
    public static void makeCaptain(PlayableShipEntity s, int faction, BlockPos home, int level) {
        // Faction and home go in first, because tick, allyState and ally all read them back from
        // the ship. The tag name is built from the faction, so faction 1 gives "sc_garrison_1".
        s.setCaptain(faction, home);
        s.addTag("sc_garrison_" + faction);
        s.addTag("sc_captain");
        // A level below 1 is raised to 1, so a level of 0 or less still gives a level 1 captain.
        s.setShipLevel(Math.max(1, level), true);
        equip(s);
        // Marked persistent so the captain is not despawned. It also gets a grudge of 60000, the
        // same top-up that tick keeps in place.
        s.setPersistenceRequired();
        s.addGrudge(60000);
    }

    /**
     * Six item ids, one for each equipment slot from 0 to 5. The carrier kit differs only in its
     * first three entries; the last three are the same in both kits.
     */
    private static final int[] KIT = { 1403, 802, 605, 2109, 815, 619 };
    private static final int[] KIT_CARRIER = { 2011, 1911, 621, 2109, 815, 619 };

    /** Fill the first inventory slots with the fixed kit at level 5, then refresh stats and heal. */
    public static void equip(PlayableShipEntity s) {
        // Carriers get KIT_CARRIER; every other ship gets KIT.
        int[] kit = (s instanceof CarrierShipEntity) ? KIT_CARRIER : KIT;
        for (int i = 0; i < kit.length; i++) {
            var st = EquipRoll.stackOf(kit[i]);
            // If an id gives a null or empty stack, that slot is skipped and keeps what it held.
            // The other slots still line up with their kit index.
            if (st == null || st.isEmpty()) continue;
            com.brirera.shincolle.crafting.Workshop.setLevel(st, 5);
            s.equipment().setStackInSlot(i, st);
        }
        // Stats are recalculated after all slots are filled, so the new maximum health already
        // counts the kit when the ship is healed on the next line.
        s.calcShipAttributes(31, true);
        s.setHealth(s.getMaxHealth());
    }

    // ---- trust-based mutual selection --------------------------------------

    public static final int OK = 0, NO_FACTION = 1, ENEMY = 2, NEED_REP = 3, LIMIT = 4,
            TAKEN = 5, NEED_TRUST = 6;
    /**
     * The minimum trust a player needs with the captain's faction before allyState can return OK.
     */
    public static final int TRUST_NEED = 30;

    /**
     * The checks run in a fixed order and the first one that fails decides the code. A player with
     * no faction gets NO_FACTION even if their reputation would also be too low. Only a player who
     * passes all of them gets OK.
     */
    public static int allyState(ServerPlayer p, PlayableShipEntity s) {
        int f = s.getCaptainFaction();
        int pf = FactionHelper.faction(p);
        if (pf == FactionHelper.NONE) return NO_FACTION;
        if (pf != f) return ENEMY;
        if (QuestHelper.rep(p, f) < ConfigHandler.captainAllyRep) return NEED_REP;
        // The faction index is clamped to 0 or 1 before the trust array is read, so a faction of 3
        // reads trust[1] and a faction of -1 reads trust[0].
        if (StoryHelper.story(p).trust[Math.max(0, Math.min(1, f))] < TRUST_NEED) return NEED_TRUST;
        var c = OriginalsHelper.canClaim(p.level().getServer(), s.getShipClass(), p.getUUID());
        if (c == OriginalsHelper.Claim.LIMIT) return LIMIT;
        if (c == OriginalsHelper.Claim.TAKEN) return TAKEN;
        return OK;
    }

    /** Owner name of the original of a given class, "" if unclaimed or released. */
    public static String servesName(net.minecraft.server.MinecraftServer server, int shipClass) {
        com.brirera.shincolle.capability.OriginalsData.Entry e =
                com.brirera.shincolle.capability.OriginalsData.get(server).get(shipClass);
        // A released entry counts as unclaimed, so both cases return "".
        return (e == null || e.released) ? "" : e.ownerName;
    }

    /** Bond the captain to the player once the ally checks pass. */
    public static boolean ally(ServerPlayer p, PlayableShipEntity s) {
        // The ship must be alive and still a captain, and allyState must return OK. Otherwise the
        // call returns false and changes nothing.
        if (!s.isAlive() || !s.isCaptain() || allyState(p, s) != OK) return false;

        // bind the ship to a command post near its home, if there is one
        var post = com.brirera.shincolle.block.BlockCommandPost.find(
                s.level(), s.getCaptainHome(), 14);
        // The post is looked up around the captain home before clearCaptain runs, because the home
        // is read from the captain state that clearCaptain removes.
        if (post != null) s.startPositionCommand(post, true);

        s.clearCaptain();
        // Both garrison tags are removed whatever the faction was, which covers faction 0 and
        // faction 1.
        s.removeTag("sc_garrison_0");
        s.removeTag("sc_garrison_1");
        s.removeTag("sc_captain");
        // Both target fields are cleared so the ship stops fighting the player it has just joined.
        s.setEntityTarget(null);
        s.setTarget(null);
        EntityHelper.setPetPlayerUUID(p.getUUID(), s);
        EntityHelper.setPetPlayerUID(p, s);
        OriginalsHelper.claim(s);
        FactionHelper.onShipJoined(p, s);
        s.resetAI();
        OriginalsHelper.lightBeam((net.minecraft.server.level.ServerLevel) s.level(),
                s.getX(), s.getY(), s.getZ(), true);
        p.sendSystemMessage(Component.translatable("chat.shincolle:captain.allied",
                s.getDisplayName()).withStyle(ChatFormatting.GOLD));
        return true;
    }

    // ---- captain think-tick -------------------------------------------------

    /** Captain think-tick; runs its logic once every 16 ticks. */
    public static void tick(PlayableShipEntity s) {
        // The logic runs only when tickCount mod 16 is 7, for example at ticks 7, 23 and 39, so it
        // runs once in every 16 ticks.
        if ((s.tickCount & 15) != 7 || !s.isAlive()) return;
        // Once the grudge falls below 20000 it is raised by 60000, so a captain does not stay calm
        // for long.
        if (s.getGrudge() < 20000) s.addGrudge(60000);

        // Captains stay at their command post: strip random wander and owner-follow goals.
        ((com.brirera.shincolle.mixin.MobAccessor) s).shincolle$getGoalSelector()
                .removeAllGoals(g -> g instanceof com.brirera.shincolle.entity.goal.ShipRandomStrollGoal
                        || g instanceof com.brirera.shincolle.entity.goal.FollowOwnerGoal);

        // Snap back to the post when far, walk back when near, otherwise idle around it.
        // The root vehicle is moved, which is the ship itself when not mounted.
        BlockPos home = s.getCaptainHome();
        if (home != null) {
            net.minecraft.world.entity.Entity body = s.getRootVehicle();
            double d2 = body.distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            // The distances are squared. Beyond 28 blocks (784) the ship, or its mount, is
            // teleported to the centre of the post and pathing stops. From 6 to 28 blocks it walks
            // back, but only while it has no target, so a chase is not cut short.
            if (d2 > 28 * 28) {
                body.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
                s.getNavigation().stop();
                if (body instanceof com.brirera.shincolle.entity.LegacyHimeMountEntity m) {
                    m.getNavigation().stop();
                }
            } else if (d2 > 6 * 6 && s.getEntityTarget() == null) {
                if (body instanceof com.brirera.shincolle.entity.LegacyHimeMountEntity m) {
                    // A mounted ship steers through its mount's navigation at speed 1.0. An
                    // unmounted ship walks itself at 0.9.
                    m.getNavigation().moveTo(
                            home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.0D);
                } else {
                    s.getNavigation().moveTo(
                            home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.9D);
                }
            } else if (body == s && s.getEntityTarget() == null
                    && s.getNavigation().isDone() && s.getRandom().nextInt(16) == 0) {
                // small idle wander around the post
                double a = s.getRandom().nextDouble() * Math.PI * 2.0D;
                // The wander only happens when the ship is not mounted and is idle, with a 1 in 16
                // chance on each think-tick, so about once every 256 ticks. It picks a random
                // point 1 to 2.5 blocks from the centre of the post.
                double r = 1.0D + s.getRandom().nextDouble() * 1.5D;
                s.getNavigation().moveTo(home.getX() + 0.5 + Math.cos(a) * r, home.getY(),
                        home.getZ() + 0.5 + Math.sin(a) * r, 0.6D);
            }
        }

        // engage the nearest visible player who is not a garrison friend
        if (s.getEntityTarget() == null || !s.getEntityTarget().isAlive()) {
            // The search starts at 196, which is 14 blocks squared, so only players closer than 14
            // blocks count. Creative players, spectators and garrison friends are ignored, and the
            // nearest player in line of sight is chosen.
            Player best = null; double bd = 14 * 14;
            for (Player p : s.level().players()) {
                if (p.isCreative() || p.isSpectator() || !p.isAlive()
                        || TargetHelper.isGarrisonFriend(s, p)) continue;
                double d = s.distanceToSqr(p);
                if (d < bd && s.getSensing().hasLineOfSight(p)) { bd = d; best = p; }
            }
            if (best != null) s.setEntityTarget(best);
        }
    }

    public static void onDefeated(PlayableShipEntity s) {
        // Nothing happens unless the ship is in a ServerLevel, so there is no merit and no loot on
        // a client.
        if (!(s.level() instanceof ServerLevel level)) return;
        Entity killer = s.getLastHurtByMob();
        // A player who last hurt the captain gets 40 merit, but only when that player's faction
        // differs from the captain's.
        if (killer instanceof ServerPlayer p && FactionHelper.faction(p) != s.getCaptainFaction()) {
            FactionHelper.addMerit(p, 40);
        }
        // The random ranges are 8 to 15 emeralds, 3 to 6 gold ingots and 4 to 9 experience
        // bottles, because nextInt(n) returns a number from 0 to n-1.
        ItemStack[] loot = {
                new ItemStack(Items.EMERALD, 8 + level.getRandom().nextInt(8)),
                new ItemStack(Items.GOLD_INGOT, 3 + level.getRandom().nextInt(4)),
                new ItemStack(Items.EXPERIENCE_BOTTLE, 4 + level.getRandom().nextInt(6))
        };
        for (ItemStack st : loot) {
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                    level, s.getX(), s.getY() + 0.5, s.getZ(), st));
        }
    }

    // ---- soldier buffs near living originals --------------------------------

    private static void tickCommanders(net.minecraft.server.MinecraftServer server) {
        // The pass runs when the config flag is on and the server tick count mod 40 is 11, so it
        // runs once every 40 ticks. Each effect lasts 70 ticks, longer than that gap, so buffed
        // soldiers keep their effects without a break.
        if (!ConfigHandler.originalsCommand || server.getTickCount() % 40 != 11) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Originals are searched within 64 blocks of each player. They must be alive, owned by
            // that player and of an original ship class. Soldiers are left out unless they are
            // EntityMaleOriginal.
            List<PlayableShipEntity> originals = p.level().getEntitiesOfClass(PlayableShipEntity.class,
                    p.getBoundingBox().inflate(64),
                    s -> s.isAlive() && (!(s instanceof ISoldier) || (s instanceof EntityMaleOriginal))
                            && OriginalsHelper.isOriginal(s.getShipClass())
                            && p.getUUID().equals(LegacyEntities.ownerUUID(s)));
            for (PlayableShipEntity o : originals) {
                // Soldiers are searched within 16 blocks of each original. A soldier must share
                // the player as owner, and EntityMaleOriginal ships are excluded, so an original
                // never buffs itself or another original. A soldier near two originals gets the
                // same effects applied twice in one pass.
                for (PlayableShipEntity soldier : p.level().getEntitiesOfClass(PlayableShipEntity.class,
                        o.getBoundingBox().inflate(16),
                        s -> s != o && s.isAlive() && s instanceof ISoldier
                                && !(s instanceof EntityMaleOriginal)
                                && p.getUUID().equals(LegacyEntities.ownerUUID(s)))) {
                    // Amplifier 0 gives level I. The two true flags make the effect ambient and
                    // show its particles.
                    soldier.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 70, 0, true, true));
                    soldier.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 70, 0, true, true));
                }
            }
        }
    }
}

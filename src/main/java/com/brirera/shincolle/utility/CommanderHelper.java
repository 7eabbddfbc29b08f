package com.brirera.shincolle.utility;

import com.brirera.shincolle.capability.CapaTeitoku;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.IShipOwner;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.story.Battle;
import com.brirera.shincolle.story.Prologue;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Player commander progression: EXP from zone clears and from kills made by the player or the
 * player's fleet. The commander attributes and the soldier cap scale with the level.
 */
public final class CommanderHelper {

    private CommanderHelper() {}

    /**
     * Each constant is passed to set() as the id argument, but the modifier identifier is built
     * from the name string, not from this UUID.
     */
    private static final java.util.UUID HEALTH = java.util.UUID.fromString("5f1c0a3e-1d6b-4c1e-9a52-6d3c9e0a1b01");
    private static final java.util.UUID DAMAGE = java.util.UUID.fromString("5f1c0a3e-1d6b-4c1e-9a52-6d3c9e0a1b02");
    private static final java.util.UUID ARMOR  = java.util.UUID.fromString("5f1c0a3e-1d6b-4c1e-9a52-6d3c9e0a1b03");
    private static final java.util.UUID SPEED  = java.util.UUID.fromString("5f1c0a3e-1d6b-4c1e-9a52-6d3c9e0a1b04");

    /**
     * Join and respawn both reapply the bonus, so a player starting a session or respawning gets
     * the modifiers for their stored level.
     */
    public static void init() {
        ServerLivingEntityEvents.AFTER_DEATH.register(CommanderHelper::onDeath);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> applyBonus(handler.getPlayer()));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> applyBonus(newPlayer));
    }

    public static int getLevel(Player player) {
        CapaTeitoku capa = CapaTeitoku.getTeitokuCapability(player);
        // A player without the capability is treated as level 1.
        return capa == null ? 1 : capa.getCommanderLevel();
    }

    /** EXP required to advance out of the given level. */
    public static int expToNext(int level) {
        // For example, with base 100 and 50 per level, leaving level 3 costs 100 + 3 * 50 = 250
        // EXP.
        return ConfigHandler.commanderExpBase + level * ConfigHandler.commanderExpPerLevel;
    }

    /** Soldier cap = commander level, limited by the configured maximum. */
    public static int soldierCap(Player player) {
        // For example, level 7 with soldierMax 5 gives a cap of 5.
        return Math.min(getLevel(player), ConfigHandler.soldierMax);
    }

    /** How many enemy soldier kills one commander level is worth. */
    public static final int KILLS_PER_LEVEL = 4;

    /**
     * EXP for killing a hostile, as a fraction of the enemy's max HP ({@code commanderExpKill}).
     */
    public static int expForKill(LivingEntity victim) {
        // Always at least 1 EXP. For example, max HP 40 with commanderExpKill 0.5 gives 20.
        return Math.max(1, Math.round(victim.getMaxHealth() * (float) ConfigHandler.commanderExpKill));
    }

    private static void onDeath(LivingEntity victim, DamageSource src) {
        // Only enemies count, and only on the server, where the capability changes are made.
        if (!(victim instanceof Enemy) || victim.level().isClientSide()) {
            return;
        }
        // No player EXP inside the prologue.
        if (Prologue.in(victim.level())) {
            return;
        }
        Entity cred = src.getEntity();

        // Greater reward for an enemy garrison or raid soldier.
        int exp = expForKill(victim);
        // This resolves the player the same way as the crediting branches below, so the soldier
        // bonus is scaled by the level of the player who will receive the EXP.
        ServerPlayer basePlayer = cred instanceof ServerPlayer p ? p
                : (cred instanceof IShipOwner so && so.getPlayerUID() > 0
                        && EntityHelper.getEntityPlayerByUID(so.getPlayerUID()) instanceof ServerPlayer op ? op : null);
        if (basePlayer != null && victim instanceof BasicEntityShipHostile
                && enemySoldier(basePlayer, victim)) {
            // This raises the reward to a quarter of the next level. For example, if expToNext is
            // 400, a kill is worth at least 100, so four soldier kills make one level before any
            // fleet share.
            exp = Math.max(exp, expToNext(getLevel(basePlayer)) / KILLS_PER_LEVEL);
        }

        // A fleet kill pays only when the owner is in the same level and within 128 blocks,
        // measured as squared distance below 16384. The share is at least 1.
        if (cred instanceof ServerPlayer player) {
            addExp(player, exp);               // solo kill
            FactionHelper.onEnemyDefeated(player, victim);
        } else if (cred instanceof IShipOwner ship && ship.getPlayerUID() > 0
                && EntityHelper.getEntityPlayerByUID(ship.getPlayerUID()) instanceof ServerPlayer owner
                && owner.level() == victim.level() && owner.distanceToSqr(victim) < 128 * 128) {
            // Fleet kill — the owner earns a share (commanderExpFleet) when within 128 blocks.
            addExp(owner, Math.max(1, (int) Math.round(exp * ConfigHandler.commanderExpFleet)));
            FactionHelper.onEnemyDefeated(owner, victim);
        }
    }

    /** A hostile counts as an enemy soldier if it belongs to the opposing garrison or a raid. */
    private static boolean enemySoldier(ServerPlayer p, LivingEntity victim) {
        // The opposing garrison is 1 - f, which only works with factions 0 and 1.
        int f = FactionHelper.faction(p);
        if (f == FactionHelper.NONE) return false;      // no faction
        return victim.entityTags().contains(
                Battle.garrisonTag(1 - f))      // opposing faction's garrison
                || victim.entityTags().contains(
                        "shincolle_raid");      // raid soldier
    }

    /** Adds a number of levels, converting them to the EXP needed for the commander. */
    public static void addLevels(ServerPlayer player, int levels) {
        CapaTeitoku capa = CapaTeitoku.getTeitokuCapability(player);
        if (capa == null || levels <= 0) return;
        int lv = capa.getCommanderLevel();
        int exp = 0;
        // This sums the cost of each granted level but stops at the max level.
        for (int i = 0; i < levels && (lv + i) < ConfigHandler.commanderMaxLevel; i++) exp += expToNext(lv + i);
        // Subtracting the current bar makes the resulting total equal that sum exactly. For
        // example, level 3 with 30 EXP granted 2 levels ends at level 5 with 0 EXP, and any
        // partial progress is dropped.
        exp -= capa.getCommanderExp(); // EXP already in the current bar is subtracted
        player.sendSystemMessage(Component.translatable("chat.shincolle:commander.zone", levels).withStyle(ChatFormatting.GOLD));
        // At least 1 is passed. At max level addExp ignores it, but the message above is still
        // sent.
        addExp(player, Math.max(1, exp));
    }

    public static void addExp(ServerPlayer player, int exp) {
        CapaTeitoku capa = CapaTeitoku.getTeitokuCapability(player);
        if (capa == null || exp <= 0) return;
        int lv = capa.getCommanderLevel();
        if (lv >= ConfigHandler.commanderMaxLevel) return;

        int total = capa.getCommanderExp() + exp;
        int gained = 0;
        // A single large gain can cross several levels in one call.
        while (lv < ConfigHandler.commanderMaxLevel && total >= expToNext(lv)) {
            total -= expToNext(lv);
            lv++;
            gained++;
        }
        // At max level the bar is emptied, so leftover EXP is discarded.
        if (lv >= ConfigHandler.commanderMaxLevel) total = 0;

        capa.setCommanderLevel(lv);
        capa.setCommanderExp(total);

        if (gained > 0) {
            // The bonus is only reapplied when a level was actually gained.
            applyBonus(player);
            player.sendSystemMessage(Component.translatable("chat.shincolle:commander.levelup", lv, soldierCap(player))
                    .withStyle(ChatFormatting.GOLD));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 0.7F);
            player.level().sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0, player.getZ(),
                    25, 0.4D, 0.8D, 0.4D, 0.03D);
        }
    }

    /** Set the commander level directly and reassert the bonus. */
    public static void setLevel(ServerPlayer player, int level) {
        CapaTeitoku capa = CapaTeitoku.getTeitokuCapability(player);
        if (capa == null) return;
        // The level is clamped to the range 1 to commanderMaxLevel, and the bar is cleared.
        capa.setCommanderLevel(Math.max(1, Math.min(level, ConfigHandler.commanderMaxLevel)));
        capa.setCommanderExp(0);
        applyBonus(player);
    }

    /** 0 at level 1 → 1 at the max level — how strong the commander bonus is. */
    public static double bonusFraction(int lv) {
        // A floor of 2 avoids division by zero when the max level is 1 or less. For example, with
        // max 50, level 26 gives 25/49, about 0.51.
        int max = Math.max(2, ConfigHandler.commanderMaxLevel);
        return Math.max(0.0, Math.min(1.0, (double) (lv - 1) / (max - 1)));
    }

    /** Apply the health/damage/armor/speed bonus at the current level (called on join, respawn, level change). */
    public static void applyBonus(ServerPlayer player) {
        double f = bonusFraction(getLevel(player));
        double[] b = ConfigHandler.commanderBonus;
        // Health is read before max health changes, since changing the max can clamp current
        // health.
        float hpBefore = player.getHealth();
        set(player, Attributes.MAX_HEALTH,      HEALTH, "shincolle commander health", b[0] * f,        AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ATTACK_DAMAGE,   DAMAGE, "shincolle commander damage", b[1] * f,        AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR,               ARMOR,  "shincolle commander armor",  b[2] * f,        AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED,          SPEED,  "shincolle commander speed",  b[3] * 0.01 * f, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Keep the player's wounds — joining a world/respawning must not refill them. Clamp only if the
        // new max ever drops below current health.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        } else if (hpBefore > 0) {
            player.setHealth(hpBefore);
        }
    }

    private static void set(Player player, Holder<Attribute> attr, java.util.UUID id, String name, double value,
                            AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        // For example, "shincolle commander health" becomes shincolle:commander_health.
        Identifier rid = Identifier.fromNamespaceAndPath("shincolle",
                name.substring("shincolle ".length()).replace(' ', '_'));
        inst.removeModifier(rid); // clear the previous modifier so it never double-applies
        // A zero value leaves no modifier at all, which is the case at level 1.
        if (value != 0.0)
            inst.addPermanentModifier(new AttributeModifier(rid, value, op));
    }
}

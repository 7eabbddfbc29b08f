package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.TargetHelper;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Bond upgrades: four kinds (cannon, armor, repair, radar), each bought up to tier 3 with
 *  materials from the player once the ship reaches the needed level. Armor, repair and radar
 *  take effect while the player stays near the ship. */
public final class BondUpgrades {

    /**
     * These constants index Bond.up and MAIN, and they select the icon. Cost and count slots
     * follow materials() order instead.
     */
    public static final int CANNON = 0, ARMOR = 1, REPAIR = 2, RADAR = 3;
    public static final int KINDS = 4;
    public static final int MAX = 3;

    /** Ship level needed before each tier unlocks. */
    public static final int[] NEED = {5, 15, 30};

    // Effects apply only while the player is within NEAR blocks of the ship.
    public static final Identifier ARMOR_ID = Identifier.fromNamespaceAndPath("shincolle", "bond_armor");
    public static final int NEAR = 16;

    // Grudge spent per passive repair; the ship must keep RESERVE grudge on top of it.
    public static final int REPAIR_GRUDGE = 60;
    public static final int RESERVE = 3000;

    // Index of each kind's main material in materials().
    private static final int[] MAIN = {2, 1, 0, 3};
    private BondUpgrades() {}

    /**
     * Clamps a tier to 0..3 so the table lookups below never go out of range: -2 reads as 0, and 7
     * reads as 3.
     */
    private static int lv(int l) { return Math.max(0, Math.min(MAX, l)); }

    /** Cooldown by tier (0..3). */
    public static int cooldown(int l) { return 60 - 10 * lv(l); }
    /** Flat armor bonus by tier (0..3). */
    public static int armor(int l)     { return new int[]{0, 2, 3, 4}[lv(l)]; }
    /** Seconds between passive repairs by tier (0 = none). */
    public static int repairEvery(int l) { return new int[]{0, 6, 4, 3}[lv(l)]; }

    /** Radar scan interval in seconds and scan reach in blocks by tier (0 = none). */
    public static int radarEvery(int l) { return new int[]{0, 30, 20, 15}[lv(l)]; }
    /**
     * The reach inflates the player's box on every axis, so the scan covers a cube and its corners
     * lie farther than the stated reach.
     */
    public static int radarReach(int l) { return new int[]{0, 24, 32, 40}[lv(l)]; }

    /** Material cost of buying tier {@code next} (1..3): the kind's main material
     *  ({@link #MAIN}) costs 16, the others 8, doubled with each tier:
     *  cost[k] = base[k] << (next - 1). */
    public static int[] cost(int k, int next) {
        // Clamps next to 1..3 and then makes it a shift of 0..2. For CANNON, MAIN[0] is 2 (ammo),
        // so tier 2 costs 32 ammo and 16 of each other material, and tier 3 costs 64 and 32.
        int n = Math.max(1, Math.min(MAX, next)) - 1;
        int[] c = new int[KINDS];
        // floorMod wraps a negative or oversized kind onto a valid MAIN entry instead of throwing.
        for (int i = 0; i < KINDS; i++) c[i] = (i == MAIN[Math.floorMod(k, KINDS)] ? 16 : 8) << n;
        return c;
    }

    /** The recipe's materials, parallel to {@link #cost} slots. */
    public static ItemStack[] materials() {
        // The slot order must stay in step with MAIN and the cost arrays. Both AbyssMetal entries
        // share an item and differ only by meta 0 and 1.
        return new ItemStack[]{
            new ItemStack(ModItems.GRUDGE.get()),
            LegacyItems.stack(ModItems.ABYSSIUM.get(), 1, 0),
            LegacyItems.stack(ModItems.AMMO.get(), 1, 0),
            LegacyItems.stack(ModItems.POLYMETAL.get(), 1, 0)
        };
    }

    /**
     * Any kind other than 0..2, including out-of-range values, gets the radar icon.
     */
    public static ItemStack icon(int k) {
        return switch (k) {
            case CANNON -> LegacyItems.stack(ModItems.FIVE_INCH_SINGLE_CANNON.get(), 1, 0);
            case ARMOR  -> LegacyItems.stack(ModItems.SUPPORT_EQUIPMENT.get(com.brirera.shincolle.equipment.LegacySupportEquipment.ARMOR_PLATE).get(), 1, 0);
            case REPAIR -> new ItemStack(ModItems.REPAIR_BUCKET.get());
            default     -> LegacyItems.stack(ModItems.SUPPORT_EQUIPMENT.get(com.brirera.shincolle.equipment.LegacySupportEquipment.AIR_RADAR_MK_I).get(), 1, 0);
        };
    }

    private static boolean same(ItemStack st, ItemStack m) {
        // The meta must match as well as the item, so the two AbyssMetal materials are never
        // counted for each other.
        return !st.isEmpty() && st.is(m.getItem()) && LegacyItems.getMeta(st) == LegacyItems.getMeta(m);
    }

    /**
     * Here k is a material slot in materials(), not an upgrade kind.
     */
    public static int count(Player p, int k) {
        ItemStack m = materials()[k];
        int n = 0;
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) if (same(st, m)) n += st.getCount();
        return n;
    }

    /**
     * The cost array must hold at least KINDS entries, one per material slot.
     */
    public static boolean has(Player p, int[] cost) {
        for (int k = 0; k < KINDS; k++) if (count(p, k) < cost[k]) return false;
        return true;
    }

    /**
     * Callers check has() first; without that check this takes what is there and leaves a partial
     * payment.
     */
    private static void take(Player p, int[] cost) {
        ItemStack[] mats = materials();
        for (int k = 0; k < KINDS; k++) {
            int n = cost[k];
            for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
                if (n <= 0) break;
                if (!same(st, mats[k])) continue;
                int t = Math.min(n, st.getCount());
                st.shrink(t);
                n -= t;
            }
        }
        // Stacks were shrunk in place, so the inventory is marked changed afterwards.
        p.getInventory().setChanged();
    }

    /** Why a tier can't be bought, or null if it can. */
    public static String why(Player p, int[] up, int k, int shipLevel, boolean out) {
        // The current tier also indexes NEED for the next tier, so the MAX check has to run before
        // NEED is read.
        int lv = up[k];
        if (lv >= MAX) return "max";
        // The order of checks decides which reason is shown: max, out, level, then mats.
        if (!out) return "out";
        if (shipLevel < NEED[lv]) return "level";
        if (!p.getAbilities().instabuild && !has(p, cost(k, lv + 1))) return "mats";
        return null;
    }

    /** Buy the next tier, taking the materials (creative free). */
    static boolean buy(ServerPlayer p, BondData.Bond b, int k, PlayableShipEntity s) {
        // why() indexes up[k] without a bounds check, so k is checked here first.
        if (k < 0 || k >= KINDS || b.up[k] >= MAX) return false;
        // A null ship counts as level 0 with out=false, which yields "out".
        if (why(p, b.up, k, s == null ? 0 : s.getShipLevel(), s != null) != null) return false;
        // The cost is computed before the increment, so it is the same tier's cost that why()
        // approved.
        if (!p.getAbilities().instabuild) take(p, cost(k, b.up[k] + 1));
        b.up[k]++;
        return true;
    }

    /** Apply armor, repair and radar for this ship. Silent unless something fires. */
    public static void tick(ServerPlayer p, BondData.Bond b, PlayableShipEntity s, int tick) {
        // The level must match before distance counts. The squared distance compares against 256,
        // i.e. 16 blocks.
        boolean near = s != null && s.isAlive() && p.isAlive()
            && s.level() == p.level() && s.distanceToSqr(p) <= NEAR * NEAR;

        // Armor is recomputed even when the player is far away, so leaving range strips the bonus
        // on the next call.
        int a = near ? armor(b.up[ARMOR]) : 0;
        AttributeInstance at = p.getAttribute(Attributes.ARMOR);
        if (at != null) {
            AttributeModifier cur = at.getModifier(ARMOR_ID);
            if (a <= 0) {
                if (cur != null) at.removeModifier(ARMOR_ID);
            } else if (cur == null || cur.amount() != a) {
                at.addOrUpdateTransientModifier(new AttributeModifier(ARMOR_ID, a, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        // Repair and radar run only near the ship.
        if (!near) return;

        // tick counts game ticks at 20 per second. At tier 1, repair fires on seconds that are
        // multiples of 6.
        int sec = tick / 20;
        int re = repairEvery(b.up[REPAIR]);
        // The ship needs at least 3060 grudge, so passive repair never takes it below RESERVE.
        if (re > 0 && sec % re == 0 && p.getHealth() < p.getMaxHealth()
                && s.getGrudge() >= REPAIR_GRUDGE + RESERVE) {
            p.heal(1);
            s.addGrudge(-REPAIR_GRUDGE);
            p.level().sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + p.getBbHeight() + 0.3,
                p.getZ(), 1, 0.2, 0.1, 0.2, 0);
        }

        int radar = radarEvery(b.up[RADAR]);
        if (radar > 0 && sec % radar == 0) {
            // Radar.sweep is reached only when at least one foe was found.
            List<LivingEntity> foes = foes(p, s, radarReach(b.up[RADAR]));
            if (!foes.isEmpty()) Radar.sweep(p, foes);
        }
    }

    /** Hostiles in reach to reveal: enemies and mobs targeting the player, never the player's
     *  own pets, settlement members or the admiral's friends. */
    public static List<LivingEntity> foes(ServerPlayer p, PlayableShipEntity s, int reach) {
        return p.level().getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().inflate(reach), e -> {
                // Players, dead entities and invulnerable entities are never revealed.
                if (!e.isAlive() || e instanceof Player || e.isInvulnerable()) return false;
                if (TargetHelper.isInvulnerableTo(e)) return false;
                // The player's own pets are excluded by matching the owner UUID.
                if (e instanceof OwnableEntity o && p.getUUID().equals(LegacyEntities.ownerUUID(o)))
                    return false;
                if (Settlement.ofBase(e) != null || TargetHelper.isAdmiralFriend(s, e)) return false;
                // Anything else counts only if it is an Enemy or a mob currently targeting this
                // player.
                return e instanceof Enemy
                    || (e instanceof Mob m && m.getTarget() == p);
            });
    }

    /** Strip the applied armor bonus. */
    public static void clear(Player p) {
        // This removes the bonus whether or not the player is near a ship.
        AttributeInstance at = p.getAttribute(Attributes.ARMOR);
        if (at != null) at.removeModifier(ARMOR_ID);
    }
}

/*
 * Generates each NPC's daily commission offers, tracks the ones a player accepts, and pays rewards
 * when a finished quest is turned in; it also handles allying a player with a scientist's lab.
 * Offers are rebuilt from a seed made of the NPC's UUID and the current day, so the list shown and
 * the list used by accept match within a day. Accepted quests, faction rep and allied labs live in
 * the player's QuestData book, and every change to them is followed by setDirty. Gather quests
 * count the live inventory, while hunt quests are advanced by the AFTER_DEATH handler registered
 * in init.
 */
package com.brirera.shincolle.npc;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.IShipOwner;
import com.brirera.shincolle.entity.soldier.EntityScientist;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Faction quest board: per-day-rotating commissions offered by NPCs that earn rep with
 * a faction.  Scientists offer the resonite commissions, other NPCs the rest.  Hunt
 * objectives count kills through {@link ServerLivingEntityEvents#AFTER_DEATH}.
 */
public final class QuestHelper {

    private QuestHelper() {}

    /** Objective kinds. */
    public static final int GATHER = 0;
    public static final int DEFEAT = 1;
    /**
     * Hunt kind whose kills only count inside the village circle that accept stores on the quest;
     * if no village was found, kills count anywhere.
     */
    public static final int DEFEAT_NEAR_VILLAGE = 2;
    /** Active-quest cap per player. */
    public static final int MAX_ACTIVE = 3;

    /**
     * Faction bitmask used by Tpl.factions: BOTH is AB | KA, so a template with BOTH passes the
     * bit test for either faction.
     */
    private static final int AB = 1, KA = 2, BOTH = 3;

    /** A commission template.  target = item/entity id, or "#enemy" for any enemy soldier. */
    public record Tpl(String id, int kind, String target, int min, int max, int factions, int emeralds, int resonite) {
        /**
         * Defaults resonite to 0, which makes the template a non-science commission.
         */
        public Tpl(String id, int kind, String target, int min, int max, int factions, int emeralds) {
            this(id, kind, target, min, max, factions, emeralds, 0);
        }

        /**
         * Splits the board: offers gives templates where this is true only to EntityScientist
         * NPCs, and gives all other templates to every other NPC.
         */
        public boolean science() {
            return resonite > 0;
        }
    }

    /**
     * Order matters: offers builds its pool by walking this list and then draws from the pool at
     * random, so reordering or inserting entries changes which commissions an NPC shows on a given
     * day.
     */
    public static final List<Tpl> TEMPLATES = List.of(
        // gather
        new Tpl("gunpowder", GATHER, "minecraft:gunpowder", 8, 16, BOTH, 4),
        new Tpl("firecharge", GATHER, "minecraft:fire_charge", 4, 8, BOTH, 5),
        new Tpl("blazerod", GATHER, "minecraft:blaze_rod", 3, 6, BOTH, 7),
        new Tpl("coal", GATHER, "minecraft:coal", 16, 32, BOTH, 3),
        new Tpl("iron", GATHER, "minecraft:iron_ingot", 8, 16, BOTH, 5),
        new Tpl("rations", GATHER, "minecraft:bread", 12, 24, KA, 3),
        new Tpl("fish", GATHER, "minecraft:cooked_cod", 8, 16, KA, 3),
        new Tpl("magma", GATHER, "minecraft:magma_cream", 3, 6, AB, 6),
        new Tpl("bones", GATHER, "minecraft:bone", 12, 24, AB, 3),
        new Tpl("bell", GATHER, "minecraft:bell", 1, 1, AB, 9),
        // defeat
        new Tpl("creepers", DEFEAT, "minecraft:creeper", 4, 6, BOTH, 5),
        new Tpl("zombies", DEFEAT, "minecraft:zombie", 6, 10, BOTH, 4),
        new Tpl("skeletons", DEFEAT, "minecraft:skeleton", 5, 8, BOTH, 4),
        new Tpl("blazes", DEFEAT, "minecraft:blaze", 3, 5, BOTH, 7),
        new Tpl("pillagers", DEFEAT, "minecraft:pillager", 4, 6, KA, 6),
        new Tpl("enemies", DEFEAT, "#enemy", 3, 5, BOTH, 6),
        // defeat near the village
        new Tpl("raid", DEFEAT_NEAR_VILLAGE, "minecraft:iron_golem", 1, 1, AB, 10),
        new Tpl("nightwatch", DEFEAT_NEAR_VILLAGE, "minecraft:zombie", 5, 8, KA, 8),
        // lab — resonite commissions
        new Tpl("redstone", GATHER, "minecraft:redstone", 24, 48, BOTH, 3, 2),
        new Tpl("amethyst", GATHER, "minecraft:amethyst_shard", 12, 24, BOTH, 3, 2),
        new Tpl("quartz", GATHER, "minecraft:quartz", 12, 24, BOTH, 4, 2),
        new Tpl("copper", GATHER, "minecraft:copper_ingot", 16, 32, BOTH, 3, 2),
        new Tpl("glowstone", GATHER, "minecraft:glowstone_dust", 12, 24, BOTH, 4, 3),
        new Tpl("pearls", GATHER, "minecraft:ender_pearl", 3, 6, BOTH, 6, 4),
        new Tpl("endermen", DEFEAT, "minecraft:enderman", 3, 5, BOTH, 6, 4),
        new Tpl("labguard", DEFEAT, "#enemy", 4, 6, BOTH, 6, 3));

    // ===== lab diplomacy =====

    /** Results of {@link #labState}. */
    public static final int LAB_OK = 0;
    public static final int LAB_NO_FACTION = 1;
    public static final int LAB_ENEMY = 2;
    public static final int LAB_NEED_REP = 3;
    public static final int LAB_ALREADY = 4;

    /**
     * Registers the kill handler for hunt progress; each call adds another listener, so hunt kills
     * would be counted once per registration.
     */
    public static void init() {
        ServerLivingEntityEvents.AFTER_DEATH.register(QuestHelper::onDeath);
    }

    // ===== templates & offers =====

    public static Tpl tpl(String id) {
        // Linear lookup by id; returns null for an unknown id, and callers then fall back to
        // treating the quest as a hunt (have returns stored progress, targetName uses the entity
        // registry).
        for (Tpl t : TEMPLATES) {
            if (t.id.equals(id))
                return t;
        }
        return null;
    }

    /**
     * Any value other than ABYSSAL, including NONE or an out-of-range number, maps to the KA bit.
     */
    private static int bit(int faction) {
        return faction == FactionHelper.ABYSSAL ? AB : KA;
    }

    public static QuestData.Book book(ServerPlayer p) {
        // One book per player UUID, held in the server-wide QuestData.
        return QuestData.get(p.level().getServer()).get(p.getUUID());
    }

    public static int rep(ServerPlayer p, int faction) {
        // Faction values outside 0..1 give 0 instead of indexing the rep array.
        return faction < 0 || faction > 1 ? 0 : book(p).rep[faction];
    }

    private static long day(ServerLevel level) {
        // Whole in-game days from the overworld clock, e.g. 50000 ticks gives day 2, so offers
        // change once every 24000 ticks.
        return level.getOverworldClockTime() / 24000L;
    }

    /** Today's offerable commissions from this NPC (three rotating slots, tier-gated). */
    public static List<QuestData.Quest> offers(ServerLevel level, Entity npc, int faction) {
        // Tier 9 clears the only tier gate in offers (raid needs tier 1 or more).
        return offers(level, npc, faction, 9);
    }

    public static List<QuestData.Quest> offers(ServerLevel level, Entity npc, int faction, int tier) {
        long day = day(level);
        // The seed depends only on the NPC's UUID and the day, and multiplying the day by a large
        // odd constant spreads consecutive days apart; this makes the same NPC give the same
        // offers all day, which accept relies on when it rebuilds the list to look up an index.
        Random r = new Random(npc.getUUID().getMostSignificantBits() ^ npc.getUUID().getLeastSignificantBits() ^ day * 0x9E3779B97F4A7C15L);
        List<Tpl> pool = new ArrayList<>();
        boolean lab = npc instanceof EntityScientist;
        for (Tpl t : TEMPLATES) {
            // Keeps templates that match the faction bit and this NPC's kind (lab or not), and
            // drops "raid" below tier 1.
            if ((t.factions & bit(faction)) != 0 && t.science() == lab && (tier >= 1 || !"raid".equals(t.id)))
                pool.add(t);
        }
        List<QuestData.Quest> out = new ArrayList<>();
        // Draws up to three distinct templates; removing each pick stops duplicates, and a smaller
        // pool gives fewer offers.
        for (int k = 0; k < 3 && !pool.isEmpty(); k++) {
            Tpl t = pool.remove(r.nextInt(pool.size()));
            QuestData.Quest q = new QuestData.Quest();
            q.tpl = t.id;
            q.target = t.target;
            // Uniform count in [min, max] inclusive, e.g. gunpowder 8..16.
            q.count = t.min + r.nextInt(t.max - t.min + 1);
            q.faction = faction;
            // Identifies this offer per NPC, day and template; accept uses it to refuse taking the
            // same offer twice.
            q.offerKey = npc.getUUID() + ":" + day + ":" + t.id;
            // Position of the count in its range from 0 to 1; templates with min == max use 1,
            // which also avoids dividing by zero.
            float size = t.max == t.min ? 1f : (float) (q.count - t.min) / (t.max - t.min);
            // Up to +50% for larger counts: gunpowder (4 emeralds, 8..16) with count 12 gives size
            // 0.5 and round(4 * 1.25) = 5; count 16 gives 6.
            q.emeralds = Math.round(t.emeralds * (1f + 0.5f * size));
            // Merit and exp depend only on the template's base emeralds: 4 gives merit 6 + 6 = 12
            // and exp 10 + 16 = 26.
            q.merit = 6 + Math.round(t.emeralds * 1.5f);
            q.exp = 10 + t.emeralds * 4;
            // Resonite grows to double at max count: pearls (4, range 3..6) give 4 at count 3 and
            // 8 at count 6.
            q.resonite = t.resonite > 0 ? t.resonite + Math.round(t.resonite * size) : 0;
            out.add(q);
        }
        return out;
    }

    // ===== display =====

    public static Component targetName(QuestData.Quest q) {
        // Any-enemy targets use a per-faction translation key, since "#enemy" is not a registry
        // id.
        if (q.target.equals("#enemy"))
            return Component.translatable("quest.shincolle.enemy." + q.faction);

        Identifier id = Identifier.parse(q.target);
        Tpl t = tpl(q.tpl);
        // Gather targets name an item; every other kind, or an unknown template, is read as an
        // entity type.
        if (t != null && t.kind == GATHER)
            return BuiltInRegistries.ITEM.getValue(id).getName(BuiltInRegistries.ITEM.getValue(id).getDefaultInstance());

        return BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescription();
    }

    public static MutableComponent title(QuestData.Quest q) {
        return Component.translatable("quest.shincolle." + q.tpl, q.count, targetName(q));
    }

    /** Village-area commissions show the area once a village was found. */
    public static MutableComponent describe(QuestData.Quest q) {
        Tpl t = tpl(q.tpl);
        // radius is only set above 0 by accept when a village was found, so until then the text
        // asks the player to find one.
        if (t != null && t.kind == DEFEAT_NEAR_VILLAGE)
            return q.radius > 0
                ? Component.translatable("quest.shincolle." + q.tpl + ".desc", q.areaX, q.areaZ)
                : Component.translatable("quest.shincolle." + q.tpl + ".find");

        return Component.translatable("quest.shincolle." + q.tpl + ".desc");
    }

    public static MutableComponent reward(QuestData.Quest q) {
        // Science quests use a separate reward string that includes the resonite amount.
        if (q.resonite > 0)
            return Component.translatable("quest.shincolle.reward.resonite", q.emeralds, q.resonite, q.merit, q.exp);

        return Component.translatable("quest.shincolle.reward", q.emeralds, q.merit, q.exp);
    }

    // ===== lab allies =====

    public static boolean alliedLab(ServerPlayer p, BlockPos lab) {
        // Labs are stored as packed BlockPos longs, so membership matches an exact block position.
        return lab != null && book(p).labs.contains(lab.asLong());
    }

    public static boolean alliedAnyLab(ServerPlayer p) {
        return !book(p).labs.isEmpty();
    }

    /** Why (or whether) {@code p} may ally with the lab of {@code s}. */
    public static int labState(ServerPlayer p, EntityScientist s) {
        int pf = FactionHelper.faction(p);
        // The already-allied check comes first, so an allied player gets LAB_ALREADY even if their
        // faction or rep has since changed.
        if (alliedLab(p, s.getLab()))
            return LAB_ALREADY;

        if (pf == FactionHelper.NONE)
            return LAB_NO_FACTION;

        if (pf != s.faction())
            return LAB_ENEMY;

        // Rep is read for the player's own faction, which by this point equals the scientist's.
        if (rep(p, pf) < ConfigHandler.captainAllyRep)
            return LAB_NEED_REP;

        return LAB_OK;
    }

    /** Allies the player with the lab of {@code s} once, if {@link #labState} allows it. */
    public static boolean allyLab(ServerPlayer p, EntityScientist s) {
        // Rechecks the state so a lab can be joined only once and only when every condition holds.
        if (labState(p, s) != LAB_OK)
            return false;

        book(p).labs.add(s.getLab().asLong());
        QuestData.get(p.level().getServer()).setDirty();
        give(p, new ItemStack(ModItems.ResoniteCrystal, 8));
        p.sendSystemMessage(Component.translatable("chat.shincolle:lab.allied", s.getLab().getX(), s.getLab().getZ())
            .withStyle(ChatFormatting.AQUA));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1.0f);
        return true;
    }

    // ===== progress =====

    public static MutableComponent progress(ServerPlayer p, QuestData.Quest q) {
        // Shown progress is capped at the target, since gather counts can exceed it.
        return Component.translatable("quest.shincolle.progress", Math.min(have(p, q), q.count), q.count);
    }

    /** Gather progress reads the live inventory; hunt progress is the stored kill count. */
    public static int have(ServerPlayer p, QuestData.Quest q) {
        Tpl t = tpl(q.tpl);
        if (t != null && t.kind == GATHER) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(q.target));
            int n = 0;
            // Counts main inventory stacks plus the offhand; armor slots are not counted.
            for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
                if (s.is(item))
                    n += s.getCount();
            }
            for (ItemStack s : List.of(p.getOffhandItem())) {
                if (s.is(item))
                    n += s.getCount();
            }
            return n;
        }
        // Hunt progress comes from the stored counter, which onDeath advances.
        return q.progress;
    }

    public static boolean done(ServerPlayer p, QuestData.Quest q) {
        return have(p, q) >= q.count;
    }

    // ===== accept / abandon / turn in =====

    public static boolean accept(ServerPlayer p, Entity npc, int faction, int index) {
        // Rebuilds the day's offers with the player's story tier; the index must refer to the same
        // list the player was shown, which the daily seed keeps stable until the day changes.
        List<QuestData.Quest> offers = offers(p.level(), npc, faction, StoryHelper.tier(p));
        if (index < 0 || index >= offers.size())
            return false;

        QuestData.Book b = book(p);
        QuestData.Quest q = offers.get(index);
        for (QuestData.Quest active : b.active) {
            // Blocks only the exact same offer; the same template from another NPC or another day
            // has a different key and can be taken.
            if (active.offerKey.equals(q.offerKey)) {
                p.sendSystemMessage(Component.translatable("chat.shincolle:quest.already").withStyle(ChatFormatting.YELLOW));
                return false;
            }
        }
        // The cap is checked after the duplicate test, so a repeated offer gets the "already"
        // message even when the book is full.
        if (b.active.size() >= MAX_ACTIVE) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:quest.full", MAX_ACTIVE)
                .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        Tpl t = tpl(q.tpl);
        if (t != null && t.kind == DEFEAT_NEAR_VILLAGE) {
            // Looks for a village near the NPC; if none is found the quest keeps radius 0 and
            // kills anywhere count.
            BlockPos v = p.level().findNearestMapStructure(StructureTags.VILLAGE, npc.blockPosition(), 48, false);
            if (v != null) {
                q.areaX = v.getX();
                q.areaZ = v.getZ();
                q.radius = 96;
            }
        }
        b.active.add(q);
        QuestData.get(p.level().getServer()).setDirty();

        p.sendSystemMessage(Component.translatable("chat.shincolle:quest.accepted", title(q)).withStyle(ChatFormatting.GOLD));
        if (q.radius > 0)
            p.sendSystemMessage(Component.translatable("chat.shincolle:quest.where", q.areaX, q.areaZ).withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * An out-of-range index is ignored without a message.
     */
    public static void abandon(ServerPlayer p, int index) {
        QuestData.Book b = book(p);
        if (index < 0 || index >= b.active.size())
            return;

        QuestData.Quest q = b.active.remove(index);
        QuestData.get(p.level().getServer()).setDirty();
        p.sendSystemMessage(Component.translatable("chat.shincolle:quest.abandoned", title(q)).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Turns in a finished active quest to an NPC of {@code npcFaction}: removes gather items,
     * adds faction rep, pays emeralds, faction items, merit, exp and resonite.
     */
    public static boolean turnIn(ServerPlayer p, int npcFaction, int index) {
        QuestData.Book b = book(p);
        if (index < 0 || index >= b.active.size())
            return false;

        QuestData.Quest q = b.active.get(index);
        // A quest can only be turned in to an NPC of the faction it was taken from.
        if (q.faction != npcFaction) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:quest.wrongfaction",
                FactionHelper.factionName(q.faction)).withStyle(ChatFormatting.YELLOW));
            return false;
        }

        // Completion is checked before any items are taken, so an unfinished gather quest loses
        // nothing.
        if (!done(p, q))
            return false;

        Tpl t = tpl(q.tpl);
        if (t != null && t.kind == GATHER) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(q.target));
            // Removes exactly count items, main inventory first and then offhand: needing 12 with
            // stacks of 8 and 10 shrinks them to 0 and 6.
            int left = q.count;
            for (List<ItemStack> inv : List.of(p.getInventory().getNonEquipmentItems(), List.of(p.getOffhandItem()))) {
                for (ItemStack s : inv) {
                    if (left <= 0)
                        break;

                    if (s.is(item)) {
                        int n = Math.min(left, s.getCount());
                        s.shrink(n);
                        left -= n;
                    }
                }
            }
        }
        b.active.remove(index);

        // Clamps the faction to 0..1 so the rep index stays in range.
        int f = Math.max(0, Math.min(1, q.faction));
        b.rep[f]++;
        QuestData.get(p.level().getServer()).setDirty();

        give(p, new ItemStack(Items.EMERALD, q.emeralds));
        // Science quests pay their resonite, doubled if any lab is allied; other quests have a 1
        // in 4 chance of one crystal, or 1 in 2 with an allied lab.
        if (q.resonite > 0)
            give(p, new ItemStack(ModItems.ResoniteCrystal, q.resonite * (alliedAnyLab(p) ? 2 : 1))); // an allied lab doubles the bounty
        else if (p.getRandom().nextInt(alliedAnyLab(p) ? 2 : 4) == 0)
            give(p, new ItemStack(ModItems.ResoniteCrystal, 1));

        // Faction goods scale with the emerald pay: 5 emeralds give 13 grudge for Abyssal or 22
        // ammo otherwise.
        give(p, f == FactionHelper.ABYSSAL ? new ItemStack(ModItems.GRUDGE.get(), 8 + q.emeralds) : new ItemStack(ModItems.AMMO.get(), 12 + q.emeralds * 2));
        // Every fifth rep point with this faction (5, 10, 15 and so on) also gives a small ship
        // egg.
        if (b.rep[f] % 5 == 0)
            give(p, LegacyItems.stack(ModItems.SMALL_SHIP_EGG.get(), 1, 0));

        // Merit goes only to a player whose current faction is the quest's faction.
        if (FactionHelper.faction(p) == q.faction)
            FactionHelper.addMerit(p, q.merit);

        CommanderHelper.addExp(p, q.exp);

        p.sendSystemMessage(Component.translatable("chat.shincolle:quest.done", title(q), b.rep[f])
            .withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.2f);
        return true;
    }

    private static void give(ServerPlayer p, ItemStack s) {
        if (s.isEmpty())
            return;

        // Items that do not fit in the inventory are dropped at the player instead.
        if (!p.getInventory().add(s))
            LegacyEntities.drop(p, s);
    }

    // ===== hunt tracking =====

    private static void onDeath(LivingEntity victim, DamageSource source) {
        // Quest state is server-only, so client-side deaths are ignored.
        if (victim.level().isClientSide())
            return;

        // credit the player directly, or via their owned ship within 128 blocks
        Entity killer = source.getEntity();
        ServerPlayer p = killer instanceof ServerPlayer sp ? sp : null;
        // A kill by an owned ship counts for its owner only if the owner is online, in the same
        // level and within 128 blocks of the victim, compared as squared distances.
        if (p == null && killer instanceof IShipOwner owned && owned.getPlayerUID() > 0
            && EntityHelper.getEntityPlayerByUID(owned.getPlayerUID()) instanceof ServerPlayer op
            && op.level() == victim.level() && op.distanceToSqr(victim) < 128.0D * 128.0D) {
            p = op;
        }
        if (p == null)
            return;

        if (p.level().getServer() == null)
            return;

        QuestData.Book b = book(p);
        if (b.active.isEmpty())
            return;

        // Registry key string such as "minecraft:zombie", compared directly with the quest target.
        String type = EntityType.getKey(victim.getType()).toString();
        boolean changed = false;
        for (QuestData.Quest q : b.active) {
            Tpl t = tpl(q.tpl);
            // Skips gather quests, unknown templates and hunts already complete, so one kill can
            // advance several matching hunts but never past their count.
            if (t == null || t.kind == GATHER || q.progress >= q.count)
                continue;

            boolean match = q.target.equals("#enemy")
                ? isEnemySoldier(victim, q.faction)
                : q.target.equals(type);
            if (!match)
                continue;

            if (t.kind == DEFEAT_NEAR_VILLAGE && q.radius > 0) {
                double dx = victim.getX() - q.areaX;
                double dz = victim.getZ() - q.areaZ;
                // Horizontal circle test: dx 60 and dz 80 give distance 100, outside a 96-block
                // radius, so the kill is not counted.
                if (dx * dx + dz * dz > (double) q.radius * q.radius)
                    continue;
            }

            q.progress++;
            changed = true;
            LegacyEntities.displayClientMessage(p, Component.translatable("chat.shincolle:quest.progress",
                title(q), q.progress, q.count).withStyle(ChatFormatting.GOLD), true);
            // Sent once per quest, since later kills hit the completed check above.
            if (q.progress >= q.count)
                p.sendSystemMessage(Component.translatable("chat.shincolle:quest.complete", title(q),
                    FactionHelper.factionName(q.faction)).withStyle(ChatFormatting.GREEN));
        }
        // Saves only when at least one quest advanced.
        if (changed)
            QuestData.get(p.level().getServer()).setDirty();
    }

    private static boolean isEnemySoldier(LivingEntity victim, int faction) {
        // Only soldiers and hostile ships can count as enemies; the victim must have a faction
        // that differs from the quest's faction.
        if (!(victim instanceof ISoldier) && !(victim instanceof BasicEntityShipHostile))
            return false;

        int vf = FactionHelper.factionOf(victim);
        return vf != FactionHelper.NONE && vf != faction;
    }
}

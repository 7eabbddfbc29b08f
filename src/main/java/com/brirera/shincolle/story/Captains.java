/*
 * Captains run a per-player progression kept in the story's captains compound, one tag per ship
 * class, alongside the story's single active mission. talk sends each conversation to a debrief, a
 * one-time reward or a meeting. meet opens a dialog that offers the mission built by test, and
 * tested raises the captain's Tests count when such a mission is finished. A lost site leads
 * through debriefOrder and debrief to next, and a chosen rebuild order ends in rebuilt. Each step
 * that changes the story calls StoryHelper.markDirty.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Captains of the player's faction give test missions; after {@value #TESTS} passed tests
 *  she rewards the player and may offer an alliance. Also handles the debrief after a lost
 *  site and its rebuild follow-up.
 *
 *  <p>Per-captain state is the {@code c<class>} record in {@link StoryData.Story}; test
 *  missions carry {@code extra.CaptainTest}.</p> */
public final class Captains {

    /** Tests a captain gives before her reward. */
    public static final int TESTS = 3;

    private Captains() {}

    /** Her record, created on first contact. NBT under "c" + class id. */
    private static CompoundTag record(StoryData.Story s, int cls) {
        // The entry is stored before it is read, so a captain met for the first time gets a real
        // entry under her key. tested and reward write into the returned tag and then mark the
        // story dirty, so they rely on it being that stored entry.
        String k = "c" + cls;
        if (!s.captains.contains(k)) s.captains.put(k, new CompoundTag());
        return s.captains.getCompoundOrEmpty(k);
    }

    /** Talking to a captain of the player's faction: debrief, reward once all tests are done,
     *  or a meeting. Returns false if she has nothing to say. */
    public static boolean talk(ServerPlayer p, PlayableShipEntity cap) {
        int f = FactionHelper.faction(p);
        // Ships that are not captains, or captains of another faction, return false so the caller
        // can handle the interaction some other way.
        if (!cap.isCaptain() || cap.getCaptainFaction() != f) return false;
        StoryData.Story s = StoryHelper.story(p);
        // A debrief mission at her location takes priority
        if (s.mission.active() && s.mission.type == 1
                && s.mission.extra.getBooleanOr("Debrief", false) && StoryHelper.here(p, s.mission)) {
            debrief(p, cap, s.mission);
            return true;
        }
        CompoundTag rec = record(s, cap.getShipClass());
        // The reward comes before any meeting. Once Tests reaches TESTS, the next talk pays her
        // out even while an unrelated mission is active.
        if (rec.getIntOr("Tests", 0) >= TESTS && !rec.getBooleanOr("Rewarded", false)) {
            reward(p, cap, rec);
            return true;
        }
        boolean meeting = s.mission.active() && s.mission.type == 1
            && s.mission.extra.getBooleanOr("Meet", false) && StoryHelper.here(p, s.mission);
        // With any other mission active she stays silent. A meet mission whose target is somewhere
        // else counts as another mission here.
        if (!meeting && s.mission.active()) return false;
        meet(p, cap, rec, meeting);
        return true;
    }

    private static Component intro(PlayableShipEntity cap) {
        return Component.translatable("talk.shincolle:captain.intro",
            cap.getDisplayName(), FactionHelper.factionName(cap.getCaptainFaction()));
    }

    /** Opens her dialog once her position is known: introduction on first contact, then her
     *  next test to accept. */
    private static void meet(ServerPlayer p, PlayableShipEntity cap, CompoundTag rec, boolean meeting) {
        int f = cap.getCaptainFaction();
        // The dialog is built in a callback, so the player and captain are checked again inside it
        // and the story is read fresh. rec is the tag captured before the callback.
        StoryHelper.whenKnown(p.level().getServer(), cap.blockPosition(),
            -1, 2500.0, true, reach -> {
            if (p.isRemoved() || !cap.isAlive()) return;
            StoryData.Story s = StoryHelper.story(p);
            // Meeting her completes a meet mission
            if (meeting && s.mission.active() && s.mission.extra.getBooleanOr("Meet", false))
                StoryHelper.completeOnly(p);
            // A meet mission is completed just above, so the dialog goes on only if no other
            // mission is still running.
            if (s.mission.active()) return;
            List<Component> lines = new ArrayList<>();
            int tests = rec.getIntOr("Tests", 0);
            if (tests == 0) {
                lines.add(intro(cap));
                // floorMod keeps the line index in 0..7, even for a negative class id.
                lines.add(Component.translatable("talk.shincolle:captain.about." + Math.floorMod(cap.getShipClass(), 8)));
                // How much she has heard of the player. With 5 or more wins this is 2. With 1 to 4
                // wins it is 2 if done is at least 20 or trust with her faction is at least 30,
                // else 1. With no wins it is 0. The faction index is clamped to 0..1 for the
                // two-entry trust array.
                int known = s.wins >= 5 || (s.wins >= 1 && (s.done >= 20
                    || s.trust[Math.max(0, Math.min(1, f))] >= 30)) ? 2 : s.wins >= 1 ? 1 : 0;
                lines.add(Component.translatable("talk.shincolle:captain.praise." + known));
            } else {
                lines.add(Component.translatable("talk.shincolle:captain.again", tests, TESTS));
            }
            // Null means none of the tier's mission kinds produced a mission. She then offers only
            // the plain dialog.
            StoryData.Mission test = test(p, cap);
            if (test == null) {
                lines.add(Component.translatable("talk.shincolle:captain.nothing"));
                Talk.open(p, cap, cap.getDisplayName(), lines,
                    List.of(Talk.choice("other", "talk.shincolle:captain.other")),
                    (pl, id) -> other(pl, cap, id));
                return;
            }
            lines.add(Component.translatable("talk.shincolle:captain.ask." + test.extra.getStringOr("TestKind", "patrol"),
                StoryHelper.text(test.place)));
            lines.add(Component.translatable("talk.shincolle:captain.test", tests + 1, TESTS));
            List<Talk.Choice> choices = List.of(
                Talk.choice("accept", "talk.shincolle:captain.accept"),
                Talk.choice("later",  "talk.shincolle:captain.later"),
                Talk.choice("other",  "talk.shincolle:captain.other"));
            Talk.open(p, cap, cap.getDisplayName(), lines, choices, (pl, id) -> {
                if ("accept".equals(id)) {
                    // Any mission that became active while the dialog was open is cancelled before
                    // her test is assigned.
                    if (StoryHelper.story(pl).mission.active()) StoryHelper.cancel(pl, false);
                    StoryHelper.assign(pl, test);
                } else other(pl, cap, id);
            });
        });
    }

    private static void other(ServerPlayer p, PlayableShipEntity cap, String id) {
        if ("other".equals(id) && cap.isAlive()) NpcDialog.openPlain(p, cap);
    }

    /** Build her next test: tries the story tier's kinds in random order until one yields a
     *  mission. Tagged with {@code CaptainTest} so completion credits her. */
    public static StoryData.Mission test(ServerPlayer p, PlayableShipEntity cap) {
        int f = cap.getCaptainFaction();
        int tier = StoryHelper.tier(p);
        String[][] kinds = {
            {"patrol", "supply", "explore"},             // tier 0
            {"attack", "loot", "patrol", "supply"},      // tier 1
            {"mark", "truce", "attack", "recon"}         // tier 2 and up
        };
        // The tier is mapped onto the three rows. Tier 5 uses row 2 and tier 1 uses row 1, and a
        // negative tier is clamped to row 0.
        List<String> order = new ArrayList<>(List.of(kinds[Math.max(0, Math.min(2, tier >= 2 ? 2 : tier))]));
        // The shuffle is seeded from the player's random source, so the order of kinds differs
        // from one call to the next.
        Collections.shuffle(order, new Random(p.getRandom().nextLong()));
        for (String k : order) {
            StoryData.Mission m = switch (k) {
                // Some kinds raise the tier to a floor (mark to 2, attack, recon and loot to 1).
                // explore and patrol use the tier as it is.
                case "mark"    -> StoryHelper.capture(() -> Mark.order(p, cap, f, Math.max(2, tier)));
                case "truce"   -> Diplomacy.talks(p) ? Diplomacy.truceOp(p, f) : null;
                case "attack"  -> StoryHelper.capture(() -> StoryHelper.war(p, cap, f, 3, Math.max(1, tier)));
                case "recon"   -> StoryHelper.capture(() -> Expedition.recon(p, cap, f, Math.max(1, tier)));
                case "loot"    -> StoryHelper.capture(() -> StoryHelper.loot(p, cap, f, Math.max(1, tier)));
                case "supply"  -> StoryHelper.capture(() -> StoryHelper.supplies(p, cap, f));
                case "explore" -> StoryHelper.capture(() -> Expedition.explore(p, cap, f, tier));
                default        -> StoryHelper.capture(() -> Expedition.patrol(p, cap, f, tier));
            };
            // A null mission means that kind is not available right now, so the next kind in the
            // shuffled order is tried.
            if (m == null) continue;
            m.giver = StoryHelper.json(cap.getDisplayName());
            // The ship class stored here is the key tested later uses to find her record.
            m.extra.putInt("CaptainTest", cap.getShipClass());
            m.extra.putString("Captain", StoryHelper.json(cap.getDisplayName()));
            m.extra.putString("TestKind", k);
            // The test bonus is added on top of whatever rewards the mission builder already set.
            m.emeralds += 3;
            m.trust += 2;
            return m;
        }
        return null;
    }

    // --- completion credit ---

    /** Credits a finished test mission to its captain and announces when all are done. */
    static void tested(ServerPlayer p, StoryData.Mission m) {
        // Missions without the tag are ignored, so this can be called on every completed mission.
        if (!m.extra.contains("CaptainTest")) return;
        StoryData.Story s = StoryHelper.story(p);
        CompoundTag rec = record(s, m.extra.getIntOr("CaptainTest", -1));
        // Capped at TESTS, so extra completions leave the count at 3. For example, a stored 2
        // becomes 3 and triggers the all-done message as well.
        int n = Math.min(TESTS, rec.getIntOr("Tests", 0) + 1);
        rec.putInt("Tests", n);
        StoryHelper.markDirty(p);
        Component who = StoryHelper.text(m.extra.getStringOr("Captain", ""));
        p.sendSystemMessage(Component.translatable("chat.shincolle:captain.test.done", who, n, TESTS)
            .withStyle(ChatFormatting.GOLD));
        if (n >= TESTS)
            p.sendSystemMessage(Component.translatable("chat.shincolle:captain.test.all", who)
                .withStyle(ChatFormatting.GOLD));
    }

    // --- the reward ---

    /** Pays out once all tests are passed: trust with her faction, merit, emeralds and
     *  resonite crystals, then offers an alliance if she is not allied yet. */
    private static void reward(ServerPlayer p, PlayableShipEntity cap, CompoundTag rec) {
        // Rewarded is set before anything is paid, so later talks skip the reward branch.
        rec.putBoolean("Rewarded", true);
        StoryData.Story s = StoryHelper.story(p);
        int f = Math.max(0, Math.min(1, cap.getCaptainFaction()));
        // Trust is capped at 100. For example, 95 becomes 100 rather than 105.
        s.trust[f] = Math.min(100, s.trust[f] + 10);
        FactionHelper.addMerit(p, 20);
        give(p, new ItemStack(Items.EMERALD, 20));
        give(p, new ItemStack(ModItems.ResoniteCrystal, 4));
        StoryHelper.markDirty(p);
        List<Component> lines = new ArrayList<>(List.of(
            Component.translatable("talk.shincolle:captain.reward.0"),
            Component.translatable("talk.shincolle:captain.reward.1")));
        List<Talk.Choice> choices = new ArrayList<>();
        // The alliance line and the join choice are added only when allyState returns 0. The
        // thanks choice is always offered.
        if (CaptainHelper.allyState(p, cap) == 0) {
            lines.add(Component.translatable("talk.shincolle:captain.reward.ally"));
            choices.add(Talk.choice("join", "talk.shincolle:captain.join"));
        }
        choices.add(Talk.choice("thanks", "talk.shincolle:captain.thanks"));
        Talk.open(p, cap, cap.getDisplayName(), lines, choices, (pl, id) -> {
            if ("join".equals(id)) CaptainHelper.ally(pl, cap);
        });
    }

    private static void give(ServerPlayer p, ItemStack st) {
        // If the inventory cannot take the stack, the stack is dropped at the player instead.
        if (!p.getInventory().add(st)) LegacyEntities.drop(p, st);
    }

    /** Debrief order at the nearest city or citadel of the lost site's faction, carrying the
     *  rebuild order and the optional vengeance target. Null if no such site is found. */
    static StoryData.Mission debriefOrder(ServerPlayer p, StoryData.Mission lostAt, StoryData.Mission wound) {
        // Only sites of the lost site's faction whose kind is city or citadel are accepted,
        // searched from the lost site's coordinates.
        SiteIndex.Site site = StoryHelper.site(p.level().getServer().overworld(), new BlockPos(lostAt.x, lostAt.y, lostAt.z),
            lostAt.faction, 0, 5000,
            k -> "city".equals(k) || "citadel".equals(k));
        if (site == null) return null;
        StoryData.Mission m = new StoryData.Mission();
        m.type = 1;
        m.faction = lostAt.faction;
        StoryHelper.aim(m, site);
        m.giver = lostAt.giver;
        m.emeralds = 4;
        m.merit = 8;
        m.exp = 30;
        m.trust = 4;
        m.extra.putBoolean("Debrief", true);
        m.extra.putString("Lost", lostAt.place);
        // The rebuild order and the optional target are saved as tags inside the debrief mission,
        // and debrief loads them back later.
        m.extra.put("Rebuild", rebuildOrder(lostAt).save());
        if (wound != null) m.extra.put("Target", wound.save());
        return m;
    }

    /** Completes the debrief and offers the follow-ups: avenge, recover, seek peace or rest. */
    private static void debrief(ServerPlayer p, PlayableShipEntity cap, StoryData.Mission m) {
        Component lost = StoryHelper.text(m.extra.getStringOr("Lost", ""));
        // A missing key gives null, and debrief then leaves out the matching avenge or recover
        // choice.
        StoryData.Mission died = m.extra.contains("Target")
            ? StoryData.Mission.load(m.extra.getCompoundOrEmpty("Target")) : null;
        StoryData.Mission rebuild = m.extra.contains("Rebuild")
            ? StoryData.Mission.load(m.extra.getCompoundOrEmpty("Rebuild")) : null;
        // The debrief mission is completed before the dialog opens, so next handles the player's
        // choice after it is done.
        StoryHelper.completeOnly(p);
        List<Component> lines = List.of(
            Component.translatable("talk.shincolle:debrief.0", lost),
            Component.translatable("talk.shincolle:debrief.1"),
            Component.translatable("talk.shincolle:debrief.2"));
        List<Talk.Choice> choices = new ArrayList<>();
        if (died != null) choices.add(Talk.choice("avenge", "talk.shincolle:wounded.avenge"));
        if (rebuild != null) choices.add(Talk.choice("recover", "talk.shincolle:wounded.recover"));
        choices.add(Talk.choice("peace", "talk.shincolle:wounded.peace"));
        choices.add(Talk.choice("rest", "talk.shincolle:debrief.rest"));
        Talk.open(p, cap, cap.getDisplayName(), lines, choices,
            (pl, id) -> next(pl, id, m.faction, died, rebuild));
    }

    /** After the debrief: avenge, recover the site, seek peace, or rest. */
    static void next(ServerPlayer p, String id, int faction,
            StoryData.Mission died, StoryData.Mission rebuild) {
        // Any choice but "rest" or "close" cancels an active mission
        if (StoryHelper.story(p).mission.active() && !"rest".equals(id) && !"close".equals(id))
            StoryHelper.cancel(p, false);
        // close and any unknown id fall into the default branch, so closing the dialog is rewarded
        // like rest.
        switch (id) {
            case "avenge" -> { if (died != null) Avenge.start(p, died); }
            case "recover" -> { if (rebuild != null) StoryHelper.assign(p, rebuild); }
            case "peace" -> {
                // If talks are not possible or no truce mission can be built, the player gets a
                // message and the campaign is renewed instead.
                StoryData.Mission t = Diplomacy.talks(p) ? Diplomacy.truceOp(p, faction) : null;
                if (t != null) StoryHelper.assign(p, t);
                else {
                    p.sendSystemMessage(Component.translatable("chat.shincolle:captain.nopeace")
                        .withStyle(ChatFormatting.GRAY));
                    Campaign.renew(p);
                }
            }
            default -> {
                // Trust with the clamped faction index goes up by 3, up to 100. For example, 98
                // becomes 100.
                StoryHelper.story(p).trust[Math.max(0, Math.min(1, faction))] =
                    Math.min(100, StoryHelper.story(p).trust[Math.max(0, Math.min(1, faction))] + 3);
                StoryHelper.markDirty(p);
                Campaign.renew(p);
            }
        }
    }

    /** Rebuild order: a supply run of goods to the lost site. */
    static StoryData.Mission rebuildOrder(StoryData.Mission lostAt) {
        String[][] goods = {
            {"minecraft:oak_log", "32"}, {"minecraft:cobblestone", "64"},
            {"minecraft:iron_ingot", "12"}, {"minecraft:bread", "24"}
        };
        // The goods depend on the site's position. For x=10 and z=5, 315 floorMod 4 is 3, which
        // gives 24 bread. For x=-1 and z=0, floorMod turns -31 into 1, which gives cobblestone.
        String[] g = goods[Math.floorMod(lostAt.x * 31 + lostAt.z, goods.length)];
        StoryData.Mission m = new StoryData.Mission();
        m.type = 2;
        m.faction = lostAt.faction;
        m.x = lostAt.x; m.y = lostAt.y; m.z = lostAt.z; m.dim = lostAt.dim;
        m.place = lostAt.place;
        // PlaceTo is copied from the lost mission when it has one, otherwise its place is used.
        m.extra.putString("PlaceTo", lostAt.extra.getStringOr("PlaceTo", lostAt.place));
        m.giver = lostAt.giver;
        m.item = g[0];
        m.count = Integer.parseInt(g[1]);
        m.emeralds = 10;
        m.merit = 15;
        m.exp = 60;
        m.trust = 6;
        m.extra.putBoolean("Rebuild", true);
        return m;
    }

    /** Takes the rebuild goods once the player carries enough, then reopens the site and
     *  completes the mission. */
    static void rebuilt(ServerPlayer p, StoryData.Mission m) {
        // The item is looked up from the id string that rebuildOrder stored in m.item.
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(m.item));
        int have = 0;
        for (ItemStack st : p.getInventory().getNonEquipmentItems())
            if (st.is(it)) have += st.getCount();
        // With too few goods the mission stays active, so a later call tries again. The Told flag
        // in the mission means the shortage message is sent only once.
        if (have < m.count) {
            if (!m.extra.getBooleanOr("Told", false)) {
                m.extra.putBoolean("Told", true);
                p.sendSystemMessage(Component.translatable("chat.shincolle:story.missing",
                    m.count - have, it.getName(it.getDefaultInstance()))
                    .withStyle(ChatFormatting.YELLOW));
            }
            return;
        }
        // The counting above ensures there are enough goods. The loop takes from stacks in
        // inventory order until the count is used up.
        int left = m.count;
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
            if (left <= 0) break;
            if (!st.is(it)) continue;
            int n = Math.min(left, st.getCount());
            st.shrink(n);
            left -= n;
        }
        // Overworld game time is the timestamp passed to rest. The site is then marked as not
        // taken before the mission completes.
        long now = p.level().getServer().overworld().getGameTime();
        SiteState.get(p.level().getServer()).rest(m.x, m.z, now);
        SiteState.get(p.level().getServer()).untake(m.x, m.z);
        p.sendSystemMessage(Component.translatable("chat.shincolle:rebuild.done",
            StoryHelper.text(m.place)).withStyle(ChatFormatting.GREEN));
        StoryHelper.completeOnly(p);
        Campaign.renew(p);
    }

    /** Her progress card: {tests done, of {@value #TESTS}; rewarded 0/1}. */
    public static int[] recordOf(ServerPlayer p, int cls) {
        // Reading a record creates an empty entry for a captain not yet met, and that entry gives
        // {0, 0}.
        CompoundTag rec = record(StoryHelper.story(p), cls);
        return new int[]{rec.getIntOr("Tests", 0), rec.getBooleanOr("Rewarded", false) ? 1 : 0};
    }
}

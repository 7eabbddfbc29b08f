/*
 * Runs each player through a chain of seven build tasks at their home plot. A server tick hook
 * checks every online player about once a second. A task the architect asked for and the player
 * then built earns a reward. A task already built before it was asked is passed over silently.
 * When the player is near the architect and free, the architect opens a dialog that hands out the
 * kit and shows a plan or a recipe. Progress lives in the player's StoryData.Story fields
 * baseTask, baseTaskAsked, baseTaskAt and baseMine, and each change marks it dirty; talk,
 * remindNow and next let other code start the exchange or show the current task.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.RaidHelper;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The seven base tasks. Each one comes with a kit and the player builds it
 * themselves; the architect hands out the items, names the thing to build and
 * shows its recipe or plan.
 */
public final class BaseTasks {

    /**
     * Task indices in the order they are given; baseTask counts up through them.
     */
    public static final int ARMOR = 0;
    public static final int BARRACKS = 1;
    public static final int ARMORY = 2;
    public static final int GARDEN = 3;
    public static final int TOWER = 4;
    public static final int HOUSE = 5;
    public static final int RANGE = 6;
    /**
     * STEPS is the task count, not a task: a baseTask of 7 or more ends the chain, and kit, grid
     * and plan have nothing for it.
     */
    public static final int STEPS = 7;

    /** The Home work index each task is checked against (-1 = none). */
    private static final int[] WORK = {-1, 0, 1, 2, 3, 4, 5};
    /**
     * Talking distance in blocks; tick compares squared distances, so the limit is 24 * 24 = 576.
     */
    private static final int NEAR = 24;
    /**
     * One day in game ticks; an asked task is asked again once more than this has passed since
     * baseTaskAt.
     */
    private static final long DAY = 24000L;

    /**
     * Players who just finished a task, so the next ask opens with praise; the set is held only in
     * memory, so it is empty after a restart.
     */
    private static final Set<UUID> PRAISE = new HashSet<>();

    private BaseTasks() {}

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register((server) -> SafeTick.run("basetasks", () -> {
            // SafeTick wraps the work under the label basetasks; this check lets the player loop
            // run on one tick in twenty, about once a second.
            if (server.getTickCount() % 20 != 13) {
                return;
            }
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                tick(server, p);
            }
        }));
    }

    /**
     * A task is handled only when the plot is built, the player has a faction, the campaign is not
     * in chapter 4 or 5 and no raid is running for the player.
     */
    private static boolean open(ServerPlayer p, Home.Plot plot) {
        return plot != null && plot.stage == Home.BUILT && FactionHelper.faction(p) != FactionHelper.NONE
                && Campaign.chapter(p) != 4 && Campaign.chapter(p) != 5
                && RaidHelper.getRaid(p.getUUID()) == null;
    }

    private static void tick(MinecraftServer server, ServerPlayer p) {
        if (!p.isAlive()) {
            return;
        }
        StoryData.Story s = StoryHelper.story(p);
        if (s.baseTask >= STEPS) {
            return;
        }
        Home.Plot plot = Home.plot(p);
        if (!open(p, plot)) {
            return;
        }
        // Reward a build finished after the architect asked for it.
        if (s.baseTaskAsked == s.baseTask && done(p, plot, s.baseTask)) {
            // Only a build the architect asked for earns finish's rewards; advancing here leaves
            // baseTaskAsked behind the new baseTask, so the next ask counts as a first ask and
            // hands out its kit.
            finish(p, s.baseTask);
            s.baseTask++;
            StoryHelper.markDirty(p);
            // Praise is queued only when another task follows; after the last task, finish alone
            // marks the end.
            if (s.baseTask < STEPS) {
                PRAISE.add(p.getUUID());
            }
        }
        // Builds standing before they were asked are passed over with no reward. Example: asking
        // and finishing task 1 moves baseTask to 2; if the armory already exists and task 2 was
        // never asked, the loop moves on to 3.
        while (s.baseTask < STEPS && s.baseTaskAsked != s.baseTask && done(p, plot, s.baseTask)) {
            s.baseTask++;
            StoryHelper.markDirty(p);
        }
        if (s.baseTask >= STEPS) {
            return;
        }
        // Open the base mine for the first task.
        if (s.baseTask == ARMOR && s.baseTaskAsked == ARMOR && !s.baseMine
                && !s.mission.active() && !Talk.busy(p)) {
            // The mine opens once the armor task has been asked and no mission or Talk dialog is
            // active; if Mine.forBase refuses, baseMine stays false and the next second tries
            // again.
            openMine(p, plot, s);
        }
        EntityArchitect a = Home.architect(p.level(), plot);
        if (a == null) {
            return;
        }
        if (a.distanceToSqr(p) > (double) (NEAR * NEAR)) {
            return;
        }
        if (!free(p, s)) {
            return;
        }
        // A task not yet asked is asked now, with praise if one was queued; remove also clears
        // that flag. An asked task is repeated only after more than a day, and ask then computes
        // late from the same game time, so such a repeat always offers skip.
        if (s.baseTaskAsked != s.baseTask) {
            ask(p, a, s, PRAISE.remove(p.getUUID()));
        } else if (server.overworld().getGameTime() - s.baseTaskAt > DAY) {
            ask(p, a, s, false);
        }
    }

    /**
     * The player is free only when Talk does not report them busy and no container screen other
     * than their own inventory is open. Any training prompt below step 12 must already have been
     * asked, and no mob may have hurt them within the last 200 ticks (10 seconds).
     */
    private static boolean free(ServerPlayer p, StoryData.Story s) {
        if (Talk.busy(p) || p.containerMenu != p.inventoryMenu) {
            return false;
        }
        // Wait while a training prompt is still pending.
        if (s.training < 12 && s.trainingAsked != s.training) {
            return false;
        }
        return p.getLastHurtByMob() == null || p.tickCount - p.getLastHurtByMobTimestamp() > 200;
    }

    /** Has the player made this thing? */
    public static boolean done(ServerPlayer p, Home.Plot plot, int task) {
        // The armor task needs no plot; it is checked on the player alone through
        // StoryHelper.armed.
        if (task == ARMOR) {
            return StoryHelper.armed(p);
        }
        // WORK maps tasks 1 to 6 onto Home work slots 0 to 5, and plot.works holds a count per
        // slot. The slot whose number equals GARDEN must reach 8; any other slot counts once it is
        // above zero.
        int work = WORK[task];
        if (plot == null || work < 0) {
            return false;
        }
        return work == GARDEN ? plot.works[work] >= 8 : plot.works[work] > 0;
    }

    /**
     * Builds new stacks on each call, so ask can hand them out directly; a task without a kit,
     * such as STEPS, gives an empty list.
     */
    private static List<ItemStack> kit(int task) {
        List<ItemStack> stacks = new ArrayList<>();
        switch (task) {
            case ARMOR -> stacks.add(new ItemStack(Items.COAL, 8));
            case BARRACKS -> stacks.add(new ItemStack(Items.BED.pick(DyeColor.WHITE), 2));
            case HOUSE -> stacks.add(new ItemStack(Items.BED.pick(DyeColor.WHITE), 1));
            case ARMORY -> stacks.add(new ItemStack(Items.CHEST, 1));
            case GARDEN -> {
                stacks.add(new ItemStack(Items.WHEAT_SEEDS, 16));
                stacks.add(new ItemStack(Items.STONE_HOE, 1));
            }
            case TOWER -> stacks.add(new ItemStack(Items.BELL, 1));
            case RANGE -> stacks.add(new ItemStack(Items.TARGET, 3));
            default -> {
            }
        }
        return stacks;
    }

    // ----- the screen's picture: the recipe in its own 3x3, or the plot plan -----

    /** Ten ids — nine ingredients and the result — for the ones made in a crafting grid. */
    private static String[] grid(int task) {
        final String iron = "minecraft:iron_ingot";
        // Coloured wool and beds are looked up in the registry, where the other entries are
        // written as literal ids.
        final String wool = id(Items.WOOL.pick(DyeColor.WHITE));
        final String bed = id(Items.BED.pick(DyeColor.WHITE));
        final String planks = "minecraft:oak_planks";
        final String slab = "minecraft:oak_slab";
        final String e = "";
        // Indices 0 to 8 are the ingredient cells and index 9 is the result; e fills cells with no
        // item. Only the armor task reaches this in visual, since visual prefers a plan and every
        // other task has one.
        return switch (task) {
            case ARMOR -> new String[]{iron, e, iron, iron, iron, iron, iron, iron, iron,
                    "minecraft:iron_chestplate"};
            case BARRACKS, HOUSE -> new String[]{wool, wool, wool, planks, planks, planks,
                    e, e, e, bed};
            case ARMORY -> new String[]{iron, iron, e, planks, planks, e, planks, planks, e,
                    "minecraft:smithing_table"};
            case GARDEN -> new String[]{slab, e, slab, slab, e, slab, slab, slab, slab,
                    "minecraft:composter"};
            case TOWER -> new String[]{"minecraft:stick", e, "minecraft:stick",
                    "minecraft:stick", "minecraft:stick", "minecraft:stick",
                    "minecraft:stick", e, "minecraft:stick", "minecraft:ladder"};
            case RANGE -> new String[]{"minecraft:flint", "minecraft:flint", e, planks, planks,
                    e, planks, planks, e, "minecraft:fletching_table"};
            default -> null;
        };
    }

    /**
     * Turns an item into its registry id string, the same form as the literal ids beside it.
     */
    private static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /** The positional plan of a build: its width first, then the cells row by row. */
    private static String[] plan(int task) {
        final String planks = "minecraft:oak_planks";
        final String door = "minecraft:oak_door";
        final String bed = id(Items.BED.pick(DyeColor.WHITE));
        final String e = "";
        // The first entry is the width as text, which visual parses. Example: TOWER gives width 3
        // and 18 cells, six rows from the bell down to the grass; GARDEN gives width 5 and 15
        // cells, three rows.
        return switch (task) {
            case TOWER -> new String[]{"3", e, "minecraft:bell", e, e, "minecraft:cobblestone",
                    "minecraft:ladder", e, "minecraft:cobblestone", "minecraft:ladder", e,
                    "minecraft:cobblestone", "minecraft:ladder", e, "minecraft:cobblestone",
                    "minecraft:ladder", "minecraft:grass_block", "minecraft:grass_block",
                    "minecraft:grass_block"};
            case BARRACKS -> new String[]{"5", planks, planks, planks, planks, planks, planks,
                    bed, e, bed, planks, planks, bed, e, bed, planks, planks,
                    e, e, e, planks, planks, planks, door, planks, planks};
            case HOUSE -> new String[]{"4", planks, planks, planks, planks, planks, bed, e,
                    planks, planks, bed, e, planks, planks, door, planks, planks};
            case ARMORY -> new String[]{"5", planks, planks, planks, planks, planks, planks,
                    "minecraft:smithing_table", e, "minecraft:chest", planks, planks, e, e,
                    e, planks, planks, planks, door, planks, planks};
            case RANGE -> new String[]{"5", e, "minecraft:target", e, "minecraft:target", e, e,
                    e, e, e, "minecraft:target", e, e, e, e, e, e, e,
                    "minecraft:fletching_table", e, e};
            case GARDEN -> new String[]{"5", "minecraft:farmland", "minecraft:farmland",
                    "minecraft:farmland", "minecraft:farmland", "minecraft:farmland",
                    "minecraft:farmland", "minecraft:water_bucket", "minecraft:composter",
                    "minecraft:farmland", "minecraft:farmland", "minecraft:farmland",
                    "minecraft:farmland", "minecraft:farmland", "minecraft:farmland",
                    "minecraft:farmland"};
            default -> null;
        };
    }

    /**
     * Builds the dialog's picture tag: a Give list of the kit with Id, Count and a Meta of 0, then
     * either Plan with PlanW and PlanSide, or Recipe with Result. On a reminder the kit is empty,
     * so Give is an empty list.
     */
    private static CompoundTag visual(List<ItemStack> kit, int task) {
        CompoundTag tag = new CompoundTag();
        ListTag give = new ListTag();
        for (ItemStack st : kit) {
            CompoundTag item = new CompoundTag();
            item.putString("Id", BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
            item.putInt("Count", st.getCount());
            item.putInt("Meta", 0);
            give.add(item);
        }
        tag.put("Give", give);
        // A build with a plan shows the plan; the width comes first in the array.
        String[] plan = plan(task);
        if (plan != null) {
            ListTag planList = new ListTag();
            // Starts at 1 because index 0 holds the width.
            for (int i = 1; i < plan.length; i++) {
                planList.add(StringTag.valueOf(plan[i]));
            }
            tag.put("Plan", planList);
            tag.putInt("PlanW", Integer.parseInt(plan[0]));
            // PlanSide is true only for the tower.
            tag.putBoolean("PlanSide", task == TOWER);
            return tag;
        }
        // Otherwise the crafting recipe: nine ingredient ids and the result.
        String[] recipe = grid(task);
        if (recipe != null) {
            ListTag recipeList = new ListTag();
            for (int i = 0; i < 9; i++) {
                recipeList.add(StringTag.valueOf(recipe[i]));
            }
            tag.put("Recipe", recipeList);
            tag.putString("Result", recipe[9]);
        }
        return tag;
    }

    private static void ask(ServerPlayer p, EntityArchitect a, StoryData.Story s,
                             boolean praise) {
        // first is true when this task has never been asked and late only when it was asked more
        // than a day ago; both are read before baseTaskAsked and baseTaskAt are overwritten below.
        int task = s.baseTask;
        boolean first = s.baseTaskAsked != task;
        boolean late = !first
                && p.level().getServer().overworld().getGameTime() - s.baseTaskAt > DAY;
        s.baseTaskAsked = task;
        s.baseTaskAt = p.level().getServer().overworld().getGameTime();
        StoryHelper.markDirty(p);

        // The kit is given only on the first ask, so reminders give nothing. Whatever add leaves
        // in the copy did not fit and is dropped at the player.
        List<ItemStack> kit = first ? kit(task) : List.of();
        for (ItemStack k : kit) {
            ItemStack copy = k.copy();
            p.getInventory().add(copy);
            if (!copy.isEmpty()) {
                LegacyEntities.drop(p, copy);
            }
        }
        // The architect stops walking and turns to the player while the dialog is shown.
        a.getNavigation().stop();
        a.getLookControl().setLookAt(p, 30.0F, 30.0F);

        Component task_ = Component.translatable("gui.shincolle:basetask.line." + task);
        List<Component> lines = new ArrayList<>();
        // With praise, the task line is wrapped as the argument of the well-done line.
        lines.add(praise ? Component.translatable("talk.shincolle:basetask.well", task_) : task_);
        // Opening the mine here can set baseMine before the where line reads it.
        if (task == ARMOR && !s.mission.active() && !s.baseMine) {
            openMine(p, Home.plot(p), s);
        }
        // For the first task, tell the player where the mine is, or that it comes later.
        boolean here = task == ARMOR && s.mission.active() && s.mission.type == 10
                && s.mission.extra.getBooleanOr("Base", false);
        // here means an active type 10 mission flagged Base is running; otherwise baseMine picks
        // between again and later. Other tasks use where.<task>.
        lines.add(Component.translatable(task == ARMOR
                ? (here ? "talk.shincolle:basetask.where.0" : s.baseMine
                ? "talk.shincolle:basetask.where.0again" : "talk.shincolle:basetask.where.0later")
                : "talk.shincolle:basetask." + "where." + task));
        // Offer the mine again while it is open and no mission is running.
        List<Talk.Choice> choices = new ArrayList<>();
        // mine is offered only for the armor task while the mine is open and no mission runs.
        if (task == ARMOR && !s.mission.active() && s.baseMine) {
            choices.add(Talk.choice("mine", "talk.shincolle:basetask.mine"));
        }
        choices.add(Talk.choice("ok", "talk.shincolle:training.ok"));
        choices.add(Talk.choice("plans", "talk.shincolle:basetask.plans"));
        // skip appears only on a late repeat, so a first ask can never be skipped.
        if (late) {
            choices.add(Talk.choice("skip", "talk.shincolle:training.skip"));
        }
        // The callback keeps this task's index, so answer can tell when the dialog is out of date.
        Talk.open(p, a, a.getDisplayName(), lines, choices,
                (sp, id) -> answer(sp, a, task, id), false, visual(kit, task));
        // The chime marks a new task, not a reminder.
        if (first) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.PLAYERS, 0.8F, 1.2F);
        }
    }

    /**
     * Opens the base mine, with the architect (or the player if there is none)
     * as its source, and tells the player once it is open.
     */
    private static void openMine(ServerPlayer p, Home.Plot plot,
                                  StoryData.Story s) {
        // With no architect loaded, the player stands in as the mine's source.
        EntityArchitect a = plot == null ? null : Home.architect(p.level(), plot);
        // When Mine.forBase returns false, nothing changes, so a caller may try again later.
        if (plot == null || !Mine.forBase(p, plot, a != null ? a : p)) {
            return;
        }
        s.baseMine = true;
        StoryHelper.markDirty(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:basetask.mineopen")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * ok and any unknown id fall to the empty default, so closing the dialog changes nothing, and
     * tick asks again after a day.
     */
    private static void answer(ServerPlayer p, EntityArchitect a, int task, String id) {
        StoryData.Story s = StoryHelper.story(p);
        switch (id) {
            case "mine" -> {
                Home.Plot plot = Home.plot(p);
                // The mine is tried only when no mission is active; a refusal is reported in grey.
                if (plot != null && !s.mission.active() && !Mine.forBase(p, plot, a)) {
                    p.sendSystemMessage(Component.translatable("chat.shincolle:basetask.nomine")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            case "plans" -> {
                if (a.isAlive()) {
                    NpcDialog.openPlain(p, a);
                }
            }
            case "skip" -> {
                // Skipping counts only while the dialog's task is still current, so an old dialog
                // answered after progress cannot skip a second task. A skip gives no reward and
                // queues no praise.
                if (s.baseTask != task) {
                    return;
                }
                s.baseTask++;
                StoryHelper.markDirty(p);
            }
            default -> {
            }
        }
    }

    private static void finish(ServerPlayer p, int task) {
        // last is true only for task 6, since 6 + 1 >= 7; it earns 16 emeralds instead of 6 and
        // the end notice.
        boolean last = task + 1 >= STEPS;
        ItemStack prize = new ItemStack(Items.EMERALD, (last ? 16 : 6));
        // Emeralds that do not fit in the inventory are dropped at the player.
        p.getInventory().add(prize);
        if (!prize.isEmpty()) {
            LegacyEntities.drop(p, prize);
        }
        // Every finished task also gives 25 commander exp and a level-up sound.
        CommanderHelper.addExp(p, 25);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.6F, 1.4F);
        p.sendSystemMessage(Component.translatable("chat.shincolle:basetask.done",
                Component.translatable("gui.shincolle:basetask.title." + task))
                .withStyle(ChatFormatting.GREEN));
        if (last) {
            Notice.send(p, Component.translatable("gui.shincolle:basetask.end.title"),
                    Component.translatable("gui.shincolle:basetask.end"), null, 0xFFD24A);
        }
    }

    /**
     * Right-clicking the plot's own architect while a base task is waiting
     * starts that exchange directly.
     */
    public static boolean talk(ServerPlayer p, EntityArchitect a) {
        // Only the plot's own architect, matched by UUID, takes over the click. Returns true when
        // the dialog was opened.
        StoryData.Story s = StoryHelper.story(p);
        Home.Plot plot = Home.plot(p);
        if (s.baseTask >= STEPS || !open(p, plot)
                || plot.architect == null || !plot.architect.equals(a.getUUID())) {
            return false;
        }
        // A finished build is left to tick, which rewards it, so the click is not consumed here.
        if (done(p, plot, s.baseTask)) {
            return false;
        }
        ask(p, a, s, false);
        return true;
    }

    /**
     * Asks at once, without tick's distance, free and one-day checks; with no architect loaded it
     * falls back to NextStep.home.
     */
    public static void remindNow(ServerPlayer p) {
        StoryData.Story s = StoryHelper.story(p);
        Home.Plot plot = Home.plot(p);
        if (s.baseTask >= STEPS || !open(p, plot)) {
            return;
        }
        EntityArchitect a = Home.architect(p.level(), plot);
        if (a != null) {
            ask(p, a, s, false);
        } else {
            NextStep.home(p);
        }
    }

    /**
     * Returns the current task as title: line, or null when the chain is over or open refuses.
     */
    public static Component next(ServerPlayer p) {
        StoryData.Story s = StoryHelper.story(p);
        if (s.baseTask >= STEPS || !open(p, Home.plot(p))) {
            return null;
        }
        return Component.translatable("gui.shincolle:basetask.title." + s.baseTask)
                .append(": ")
                .append(Component.translatable("gui.shincolle:basetask.line." + s.baseTask));
    }
}

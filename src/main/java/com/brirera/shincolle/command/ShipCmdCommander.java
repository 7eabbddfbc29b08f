/*
 * Handles /shipcommander, which edits or shows a player's commander and story progress. execute
 * checks the first argument against each group in order: prologue, goto, the story edits (merit,
 * chapter, event, mission), then set, exp and orders. Each group checks OP first, resolves the
 * optional target player by name, calls the matching helper and reports back to the sender. Any
 * other input, including no arguments, prints the sender's own commander status. getTabCompletions
 * offers the same names, with player names in the positions where a target may go.
 */
package com.brirera.shincolle.command;

import com.brirera.shincolle.capability.CapaTeitoku;
import com.brirera.shincolle.capability.FactionData;
import com.brirera.shincolle.compat.command.CommandBase;
import com.brirera.shincolle.compat.command.CommandException;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.story.Campaign;
import com.brirera.shincolle.story.Events;
import com.brirera.shincolle.story.Missions;
import com.brirera.shincolle.story.Prologue;
import com.brirera.shincolle.story.StoryData;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ShipCmdCommander extends CommandBase {

    @Override
    public String getName() {
        return "shipcommander";
    }

    /** Chapter aliases the chapter sub-command accepts, in chapter order. */
    private static final String[] CHAPTERS = {
            "enlist", "orders", "team", "base", "wave", "refuge", "retake", "command"};

    @Override
    public String getUsage(Entity sender) {
        return "/shipcommander [set <level> | exp <amount> | orders <done> | merit <n>"
                + " | chapter <name> | event <name> | mission <name> | goto | prologue] [player]";
    }

    @Override
    public boolean checkPermission(MinecraftServer server, Entity sender) {
        // Any player passes here. OP is checked per sub-command in execute, and the bare status
        // form needs no OP.
        return sender instanceof Player;
    }

    @Override
    public void execute(MinecraftServer server, Entity sender, String[] args) throws CommandException {
        // Senders that are not server players get no reply at all.
        if (!(sender instanceof ServerPlayer player)) return;
        // /shipcommander prologue [player] — OP-only
        if (args.length >= 1 && args[0].equalsIgnoreCase("prologue")) {
            if (!EntityHelper.checkOP(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.notop"));
                return;
            }
            // For prologue the player name is the second word, unlike the story and stat forms
            // where it is the third. An unknown name gives null.
            ServerPlayer target = args.length >= 2 ? server.getPlayerList().getPlayerByName(args[1]) : player;
            if (target == null) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.playernull"));
                return;
            }
            // replay reports failure by returning false, and only then is the sender told.
            if (!Prologue.replay(target)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:prologue.cant")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // /shipcommander goto — OP-only
        if (args.length >= 1 && args[0].equalsIgnoreCase("goto")) {
            if (!EntityHelper.checkOP(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.notop"));
                return;
            }
            // goto always acts on the sender and takes no target argument.
            if (!Missions.goTo(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:commander.nogoto")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // /shipcommander merit|chapter|event|mission <name> [player] — OP-only story edits
        if (args.length >= 2 && (args[0].equalsIgnoreCase("merit")
                || args[0].equalsIgnoreCase("chapter") || args[0].equalsIgnoreCase("event")
                || args[0].equalsIgnoreCase("mission"))) {
            if (!EntityHelper.checkOP(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.notop"));
                return;
            }
            // The target name is the third word here. Without one, the sender edits their own
            // data.
            ServerPlayer target = args.length >= 3 ? server.getPlayerList().getPlayerByName(args[2]) : player;
            if (target == null) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.playernull"));
                return;
            }
            if (args[0].equalsIgnoreCase("merit")) {
                FactionData.Admiral fd = FactionHelper.data(target);
                // Negative input is clamped, so merit -5 stores 0.
                fd.merit = Math.max(0, parseInt(args[1]));
                // Flags the server's faction data as changed so the new merit is saved.
                FactionData.get(server).setDirty();
                player.sendSystemMessage(Component.translatable("chat.shincolle:commander.merit",
                        target.getGameProfile().name(), fd.merit, FactionHelper.rankName(FactionHelper.rank(target)))
                        .withStyle(ChatFormatting.GOLD));
                return;
            }
            if (args[0].equalsIgnoreCase("chapter")) {
                // indexOf gives -1 for an unknown name, so ch becomes 0 and the check below
                // catches it. Known names become 1-based chapters: "team" is index 2, so chapter
                // 3. Lowercasing with Locale.ROOT keeps matching the same under any server locale.
                int ch = Arrays.asList(CHAPTERS).indexOf(args[1].toLowerCase(Locale.ROOT)) + 1;
                if (ch <= 0) {
                    // For an unknown chapter, the sender gets the list of valid aliases instead.
                    player.sendSystemMessage(Component.literal(String.join(", ", CHAPTERS))
                            .withStyle(ChatFormatting.GRAY));
                    return;
                }
                Campaign.jump(target, ch);
            } else if (args[0].equalsIgnoreCase("mission")) {
                // start returns false for an unknown mission, and the reply lists Missions.NAMES.
                if (!Missions.start(target, args[1].toLowerCase(Locale.ROOT))) {
                    player.sendSystemMessage(Component.translatable("chat.shincolle:commander.nomission",
                            String.join(", ", Missions.NAMES)).withStyle(ChatFormatting.GRAY));
                }
            } else if (!Events.trigger(target, args[1].toLowerCase(Locale.ROOT))) {
                // Any first word that reaches this point and is not merit, chapter or mission is
                // event.
                player.sendSystemMessage(Component.translatable("chat.shincolle:commander.noevent",
                        String.join(", ", Events.NAMES)).withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // args: set/exp/orders + value + optional player name (OP-only)
        if (args.length >= 2 && (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("exp")
                || args[0].equalsIgnoreCase("orders"))) {
            if (!EntityHelper.checkOP(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.notop"));
                return;
            }
            ServerPlayer target = args.length >= 3 ? server.getPlayerList().getPlayerByName(args[2]) : player;
            if (target == null) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.playernull"));
                return;
            }
            // The value is parsed once before branching and is shared by orders, set and exp.
            int value = parseInt(args[1]);
            if (args[0].equalsIgnoreCase("orders")) {
                // Sets the completed-orders count, clamped at 0. The reply reads back the stored
                // count and the target's resulting tier.
                StoryHelper.story(target).done = Math.max(0, value);
                StoryData.get(server).setDirty();
                player.sendSystemMessage(Component.translatable("chat.shincolle:commander.orders",
                        target.getGameProfile().name(), StoryHelper.story(target).done,
                        StoryHelper.tier(target)).withStyle(ChatFormatting.GOLD));
                return;
            }
            if (args[0].equalsIgnoreCase("set")) {
                // set replaces the level, while exp adds experience. Either way the reply shows
                // the level getLevel reports afterward.
                CommanderHelper.setLevel(target, value);
            } else {
                CommanderHelper.addExp(target, value);
            }
            player.sendSystemMessage(Component.translatable("chat.shincolle:commander.set",
                    target.getGameProfile().name(), CommanderHelper.getLevel(target)));
            return;
        }
        // otherwise: print own status
        CapaTeitoku capa = CapaTeitoku.getTeitokuCapability(player);
        // A player without the capability gets no status message.
        if (capa == null) return;
        int level = capa.getCommanderLevel();
        // The fraction scales each configured bonus for display. For example, a configured 20 with
        // fraction 0.5 prints as 20.0 × 0.5 = 10.0.
        double fraction = CommanderHelper.bonusFraction(level);
        // Indexes 0 to 3 are read below, so this array must hold at least four entries.
        double[] bonus = ConfigHandler.commanderBonus;
        player.sendSystemMessage(Component.translatable("chat.shincolle:commander.info",
                level, capa.getCommanderExp(), CommanderHelper.expToNext(level),
                CommanderHelper.soldierCap(player),
                String.format("%.1f", bonus[0] * fraction), String.format("%.1f", bonus[1] * fraction),
                String.format("%.1f", bonus[2] * fraction), String.format("%.1f", bonus[3] * fraction))
                .withStyle(ChatFormatting.AQUA));
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, Entity sender, String[] args) {
        // The first word completes to every sub-command name.
        if (args.length == 1) {
            return getListOfStringsMatchingLastWord(args,
                    "set", "exp", "orders", "merit", "chapter", "event", "mission", "goto", "prologue");
        }
        // prologue takes its player name as the second word.
        if (args.length == 2 && args[0].equalsIgnoreCase("prologue")) {
            return getListOfStringsMatchingLastWord(args, server.getPlayerNames());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("mission")) {
            return getListOfStringsMatchingLastWord(args, Missions.NAMES);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("chapter")) {
            return getListOfStringsMatchingLastWord(args, CHAPTERS);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("event")) {
            return getListOfStringsMatchingLastWord(args, Events.NAMES);
        }
        // Any third word is offered player names, matching the target argument of the story and
        // stat forms.
        if (args.length == 3) {
            return getListOfStringsMatchingLastWord(args, server.getPlayerNames());
        }
        return new ArrayList<>();
    }
}

/*
 * Implements a player-only command for raid scheduling. With no argument or an unrecognized one,
 * it reports the caller's base position, minutes until the next raid and commander level, read
 * from RaidData. "start" and "setbase" need operator status. setbase stores the player's current
 * block position as the base through RaidHelper. start asks RaidHelper to begin a raid and reports
 * a missing base when that returns false.
 */
package com.brirera.shincolle.command;

import com.brirera.shincolle.capability.RaidData;
import com.brirera.shincolle.compat.command.CommandBase;
import com.brirera.shincolle.compat.command.CommandException;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.RaidHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** /shipraid [start|setbase] - raid scheduling. setbase/start are OP-gated. */
public class ShipCmdRaid extends CommandBase {

    @Override
    public String getName() {
        return "shipraid";
    }

    @Override
    public String getUsage(Entity sender) {
        return "/shipraid [start | setbase]";
    }

    @Override
    public boolean checkPermission(MinecraftServer server, Entity sender) {
        return sender instanceof Player;
    }

    @Override
    public void execute(MinecraftServer server, Entity sender, String[] args) throws CommandException {
        // Players that are not ServerPlayer instances pass checkPermission but return here
        // silently.
        if (!(sender instanceof ServerPlayer player)) return;

        // Both subcommands are matched case-insensitively and share one operator check before
        // dispatching.
        if (args.length >= 1 && (args[0].equalsIgnoreCase("start") || args[0].equalsIgnoreCase("setbase"))) {
            if (!EntityHelper.checkOP(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:command.notop"));
                return;
            }
            if (args[0].equalsIgnoreCase("setbase")) {
                RaidHelper.setBase(player, player.blockPosition());
            } else if (!RaidHelper.start(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:raid.nobase")
                    .withStyle(ChatFormatting.YELLOW));
            }
            return;
        }

        // status
        RaidData.Base base = RaidData.get(server).get(player.getUUID());
        // Status is looked up by the player's UUID, and a player with no stored base gets the same
        // message as a failed start.
        if (base == null) {
            player.sendSystemMessage(Component.translatable("chat.shincolle:raid.nobase")
                .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Game time advances 20 ticks per second, so 1200 ticks make one minute. Example: 2999
        // ticks remaining shows 2, and an overdue raid is clamped to 0.
        long minutes = Math.max(0L, (base.nextRaid - server.overworld().getGameTime()) / 1200L);
        player.sendSystemMessage(Component.translatable("chat.shincolle:raid.status",
                base.pos.toShortString(), minutes, CommanderHelper.getLevel(player))
            .withStyle(ChatFormatting.AQUA));
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, Entity sender, String[] args) {
        // Only the first argument is completed, and later arguments get no suggestions.
        if (args.length == 1) return getListOfStringsMatchingLastWord(args, "start", "setbase");
        return new ArrayList<>();
    }
}

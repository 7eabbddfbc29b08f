/*
 * Implements a player-only command that lists the tracked Originals (ship class ids mapped to
 * owner entries in server-wide OriginalsData) and lets the owner or an operator release one. A
 * ship is named either by numeric class id or by a short entity-registry name. findClass resolves
 * that name against unreleased entries through shortName. The list output and tab completion use
 * the same shortName, so the names shown match what release accepts. Released entries stay in the
 * data but are hidden from listing, lookup and completion.
 */
package com.brirera.shincolle.command;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.command.CommandBase;
import com.brirera.shincolle.compat.command.CommandException;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.OriginalsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/** /shiporiginal - list Originals and release them. */
public class ShipCmdOriginal extends CommandBase {

    @Override
    public String getName() {
        return "shiporiginal";
    }

    @Override
    public String getUsage(Entity sender) {
        return "/shiporiginal <list|release> [ship]";
    }

    @Override
    public boolean checkPermission(MinecraftServer server, Entity sender) {
        return sender instanceof Player;
    }

    // ship class -> registry path of its entity type without the "entity" prefix; the class id if unknown
    private static String shortName(int shipClass) {
        // Maps the class to a spawn name, then to a registered type. A class with no registered
        // type falls back to its decimal id, which findClass's numeric branch parses back.
        EntityType<?> t = LegacyEntities.type(ShipCalc.getEntityToSpawnName(shipClass));
        if (t == null) return String.valueOf(shipClass);
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath();
        // Drops the first six characters only when the path has that prefix, e.g. "entityfoo"
        // yields "foo". Other paths are returned unchanged.
        return path.startsWith("entity") ? path.substring(6) : path;
    }

    /** numeric class id, or a registry name (case-insens, partial match). -1 if none/ambiguous. */
    private static int findClass(OriginalsData data, String arg) {
        try {
            // Any integer text returns at once, even when no entry or only a released entry exists
            // for it; execute rejects those afterwards. A negative number lands in execute's cls <
            // 0 branch.
            return Integer.parseInt(arg);
        } catch (NumberFormatException ignored) { }
        int found = -1;
        boolean ambiguous = false;
        // Released entries are skipped, so they cannot make a partial name ambiguous.
        for (int cls : data.entries().keySet()) {
            if (data.entries().get(cls).released) continue;
            String n = shortName(cls);
            if (n.equalsIgnoreCase(arg)) return cls;            // exact wins immediately
            if (n.toLowerCase().contains(arg.toLowerCase())) {
                // A second partial hit marks the name ambiguous; a later exact match still wins.
                if (found >= 0) ambiguous = true;               // ambiguous partial
                found = cls;
            }
        }
        // Example: with unreleased names "abc" and "abd", the argument "ab" hits both and returns
        // -1, while "abc" matches one exactly and returns that class.
        return ambiguous ? -1 : found;
    }

    @Override
    public void execute(MinecraftServer server, Entity sender, String[] args) throws CommandException {
        if (!(sender instanceof Player player)) return;
        OriginalsData data = OriginalsData.get(server);

        // No argument defaults to listing, and the subcommand word is matched case-insensitively.
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            if (data.entries().isEmpty()) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:original.listempty"));
                return;
            }
            for (Map.Entry<Integer, OriginalsData.Entry> en : data.entries().entrySet()) {
                OriginalsData.Entry e = en.getValue();
                if (e.released) continue;
                player.sendSystemMessage(
                    Component.literal(" - ")
                        .append(OriginalsHelper.shipName(en.getKey()).withStyle(ChatFormatting.AQUA))
                        .append(Component.literal(" (" + shortName(en.getKey()) + "): " + e.ownerName))
                        .append(e.fallen
                            ? Component.translatable("chat.shincolle:original.listfallen").withStyle(ChatFormatting.GOLD)
                            : Component.empty()));
            }
            return;
        }

        if (args[0].equalsIgnoreCase("release") && args.length >= 2) {
            int cls = findClass(data, args[1]);
            // A cls of -1 (no match or an ambiguous one) is treated as unknown without querying
            // the data.
            OriginalsData.Entry e = (cls < 0) ? null : data.get(cls);
            if (e == null || e.released) {
                player.sendSystemMessage(
                    Component.translatable("chat.shincolle:original.unknown", args[1]).withStyle(ChatFormatting.RED));
                return;
            }
            // Only the recorded owner or an operator may release. The check compares UUIDs, not
            // the stored owner name.
            if (!player.getUUID().equals(e.owner) && !EntityHelper.checkOP(player)) {
                player.sendSystemMessage(Component.translatable("chat.shincolle:original.notyours",
                    OriginalsHelper.shipName(cls)).withStyle(ChatFormatting.RED));
                return;
            }
            // The release itself and any feedback to the player are left to
            // OriginalsHelper.release, which receives the acting player.
            OriginalsHelper.release(server, cls, player);
            return;
        }

        // Reached for any unrecognized subcommand and for "release" given without a ship argument.
        player.sendSystemMessage(Component.literal(getUsage(sender)));
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, Entity sender, String[] args) {
        if (args.length == 1) return getListOfStringsMatchingLastWord(args, "list", "release");
        if (args.length == 2 && args[0].equalsIgnoreCase("release") && sender instanceof Player p) {
            List<String> names = new ArrayList<>();
            // Operators are offered every unreleased ship, other players only the ones they own,
            // matching the permission check in execute.
            boolean op = EntityHelper.checkOP(p);
            for (Map.Entry<Integer, OriginalsData.Entry> en : OriginalsData.get(server).entries().entrySet())
                if (!en.getValue().released && (op || p.getUUID().equals(en.getValue().owner)))
                    names.add(shortName(en.getKey()));
            return getListOfStringsMatchingLastWord(args, names.toArray(new String[0]));
        }
        return new ArrayList<>();
    }
}

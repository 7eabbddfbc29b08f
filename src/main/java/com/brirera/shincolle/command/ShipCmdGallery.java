/*
 * Spawns a gallery of the mod's entities in front of an OP player, one row per entry in ROWS.
 * Every run first removes tagged entities near the player, so repeated runs don't pile up, and the
 * clear argument stops right after that step. The rest lays out a grid aligned with the player's
 * facing, snapped to a cardinal direction. Each mob is placed on the ground at its spot, frozen
 * and kept from despawning, then tagged. Ships, soldiers and hostile ships each get extra setup
 * before the mob is counted.
 */
package com.brirera.shincolle.command;

import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyMath;
import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.compat.command.CommandBase;
import com.brirera.shincolle.compat.command.CommandException;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.utility.EntityHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns rows of characters in front of the player. Every spawned entity is
 * tagged; re-running clears earlier ones, and {@code /shipgallery clear} just
 * removes them.
 */
public class ShipCmdGallery extends CommandBase {

    /** Tag on every gallery entity, so re-spawning can clear the previous ones. */
    private static final String TAG = "shincolle_gallery";

    /** The gallery rows, one per model family. */
    private static final String[][] ROWS = {
            {"kongou", "hiei", "haruna", "kirishima",
                    "nagato", "yamato", "carrier_akagi", "carrier_kaga",
                    "atago", "takao", "tenryuu", "tatsuta"},
            {"akatsuki", "hibiki", "ikazuchi", "inazuma",
                    "shimakaze", "submarine_ro500", "submarine_u511", "rensouhou", "rensouhou_s"},
            {"airfield_hime", "battleship_hime", "ca_hime", "carrier_hime", "destroyer_hime",
                    "harbour_hime", "isolated_hime", "midway_hime", "northern_hime", "submarine_hime",
                    "submarine_new_hime"},
            {"battleship_re", "battleship_ru", "battleship_ta", "carrier_wd", "carrier_wo",
                    "heavy_cruiser_ri", "heavy_cruiser_ne", "submarine_ka", "submarine_yo", "submarine_so",
                    "transport_wa"},
            {"entitymikasa", "entityhayabusa", "entityraijin", "entityaotaka", "entitykaio", "entityharborwarden",
                    "entityphantom"},
            // soldiers, each column given a different look
            {"entitysoldier", "entitysoldier", "entitysoldier", "entitysoldier", "entitysoldier",
                    "entitysoldier", "entitysoldier", "entitysoldier"},
            // beasts and mounts
            {"abyssal_destroyer_i", "abyssal_destroyer_ro", "abyssal_destroyer_ha", "abyssal_destroyer_ni",
                    "entitycompisolatedmount", "entitycompmidwaymount",
                    "entitycomprensouhou", "entitycomprensouhous"},
    };

    @Override
    public String getName() {
        return "shipgallery";
    }

    @Override
    public String getUsage(Entity sender) {
        return "/shipgallery [clear]";
    }

    @Override
    public boolean checkPermission(MinecraftServer server, Entity sender) {
        // Any player passes here; OP is checked at the start of execute.
        return sender instanceof Player;
    }

    @Override
    public void execute(MinecraftServer server, Entity sender, String[] args) throws CommandException {
        if (!(sender instanceof ServerPlayer player)) return;
        if (!EntityHelper.checkOP(player)) {
            player.sendSystemMessage(Component.translatable("chat.shincolle:command.notop"));
            return;
        }

        ServerLevel level = player.level();

        // clear previously-spawned gallery entities
        int cleared = 0;
        // The search box is the player's bounding box grown 96 blocks each way. Tagged entities
        // farther out are not removed.
        for (Entity old : level.getEntities((Entity) null,
                player.getBoundingBox().inflate(96.0),
                e -> e.entityTags().contains(TAG))) {
            old.discard();
            cleared++;
        }
        // Clearing runs on every call, so clear differs only in returning before anything spawns.
        if (args.length >= 1 && args[0].equalsIgnoreCase("clear")) {
            player.sendSystemMessage(Component.literal("ShinColle gallery: " + cleared + " removed")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }

        // line the gallery up from the player's facing (snapped to a cardinal
        // so the columns read straight), spaced across and further back per row
        float yaw = Math.round(player.getYRot() / 90F) * 90F;
        // Rounding snaps the facing, so yaw 100 becomes 90 and yaw 44 becomes 0. With pitch 0 the
        // direction is a horizontal unit vector.
        Vec3 fwd = Vec3.directionFromRotation(0F, yaw);
        // perpendicular to the facing = 'across' direction
        Vec3 side = new Vec3(-fwd.z, 0D, fwd.x);
        float face = yaw + 180F; // face the player

        int spawned = 0;
        for (int r = 0; r < ROWS.length; r++) {
            String[] row = ROWS[r];
            for (int c = 0; c < row.length; c++) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(LegacyRL.of("shincolle", row[c]));
                // A null result, or any entity that is not a Mob, fails the instanceof test below
                // and is skipped without being counted.
                Entity e = type.create(level, EntitySpawnReason.EVENT);
                if (!(e instanceof Mob mob)) continue;

                // Columns are centred on the player's line, 2.6 blocks apart. In a 9-entry row,
                // c=0 gives (0−4)×2.6 = −10.4 and c=8 gives +10.4.
                double across = (c - (row.length - 1) / 2.0) * 2.6;
                // Rows start 5 blocks ahead and step back 4.5 each, so row 6 sits 5 + 6×4.5 = 32
                // blocks out.
                double ahead = 5.0 + r * 4.5;
                Vec3 pos = player.position().add(fwd.scale(ahead)).add(side.scale(across));
                // Y comes from the heightmap that ignores leaves, taken at the floored x and z, so
                // each mob stands on the top solid surface at its column.
                mob.snapTo(pos.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(pos.x), (int) Math.floor(pos.z)), pos.z, face, 0F);
                mob.setYHeadRot(face);
                mob.yBodyRot = face;
                // With no AI the mob stays where it was placed, and persistence keeps it from
                // despawning while it is on show.
                mob.setNoAi(true);
                mob.setPersistenceRequired();
                // The tag is added before the entity enters the level, so the next run's clear
                // pass finds it.
                mob.addTag(TAG);
                level.addFreshEntity(mob);
                // give ships a large grudge
                if (mob instanceof PlayableShipEntity ship) {
                    ship.addGrudge(30000);
                }
                // give each soldier a new look, varied by column
                if (mob instanceof ISoldier s) {
                    // The column sets both look arguments: c/2%2 runs 0,0,1,1 and the second runs
                    // 1,0,1,0. The eight soldier columns therefore cover each of the four pairs
                    // twice.
                    long look = SoldierData.get(server)
                            .newLook(LegacyMath.random(player.getRandom()),
                                    c / 2 % 2, c % 2 == 0 ? 1 : 0);
                    s.setLook(look);
                }
                // keep hostile ships from taking damage
                if (mob instanceof BasicEntityShipHostile) {
                    // Only hostile ships are made invulnerable; other gallery mobs can still take
                    // damage.
                    mob.setPermanentlyInvulnerable(true);
                }
                // Counted after setup, so the total is the mobs actually added, not the list
                // entries.
                spawned++;
            }
        }

        // The row count comes from ROWS.length, but the family names in the message are fixed
        // text.
        player.sendSystemMessage(Component.literal("ShinColle gallery: " + spawned + " characters in "
                + ROWS.length + " rows (Aurora, Aurora 2, abyssal princesses, abyssal classes, male originals,"
                + " soldiers, beasts and mounts). /shipgallery clear removes them.")
                .withStyle(ChatFormatting.GOLD));
    }
}

/*
 * Loads the mod's legacy settings into public static fields that the rest of the mod reads
 * directly. init must run once before any of them is read; until then the booleans read false, the
 * numbers 0 and the arrays null. Each call names a key, a category, a default and a comment, so a
 * key missing from the file is created with its default, and the file is saved once at the end.
 * Plain doubles go through num, and list settings go through list, which falls back to the default
 * when nothing usable was read.
 */
package com.brirera.shincolle.handler;

import com.brirera.shincolle.compat.config.Configuration;

import java.io.File;

/**
 * Settings of the story, faction, commander, raid, originals and balance systems, read from the
 * legacy .cfg file. Easy mode, debug mode and ship consumption are the NeoForge
 * config/ShipRuntimeConfig values.
 */
public class ConfigHandler {

    /**
     * Only init sets these. The defaults passed there, not these declarations, give the values a
     * fresh file starts with: balanceEnabled and bondAlways default to false and every other
     * toggle to true.
     */
    public static boolean worldRoads, prologue, bondAlways, invasions, invasionWreck, enemyLevels, factionAbilities,
            originalsUnique, originalsAnnounce, originalsCommand, raidEnabled, balanceEnabled;
    /**
     * Integer settings are read with a lower and an upper bound beside the default, for example
     * counterChance 30 within 0 to 100 and commanderMaxLevel 50 within 1 to 1000.
     */
    public static int counterChance, eventGapMinutes, invasionCalmMinutes, invasionQuietMinutes, baseResidentsMax,
            baseSettlersMax, captainAllyRep, desertRejoinMinutes, recruitBase, soldierMax, surrenderTicks,
            commanderMaxLevel, commanderExpBase, commanderExpPerLevel, commanderLogExp, originalsPerPlayer,
            originalsReturnMinutes, raidMinLevel, raidWarningSeconds;
    public static float enemyLevelGrowth, balanceShipHP, balanceShipDamage, balanceHostileDamage;
    /**
     * These doubles are read through num, which passes no bounds, so unlike the int and float
     * settings their range is not limited here.
     */
    public static double raidIntervalDays, commanderExpKill, commanderExpFleet, beastChance, originalChanceSmall,
            originalChanceLarge;
    /**
     * Four-entry defaults indexed by scale, rank or difficulty; commanderBonus instead holds
     * health, damage, armor and speed percents in that order.
     */
    public static double[] surrenderChance, commanderBonus, originalsDropChance, balanceHostileHP;

    /** Reads every setting, writing the file back when a setting was missing from it. */
    public static void init(File file) {
        // The file is opened once and shared by every get below; nothing is written until the end
        // of init.
        Configuration c = new Configuration(file);
        worldRoads = c.getBoolean("worldRoads", "world", true, "Roads between the sites");
        enemyLevels = c.getBoolean("enemyLevels", "world", true, "Enemies grow stronger with distance and days");
        enemyLevelGrowth = c.getFloat("enemyLevelGrowth", "world", 0.02F, 0F, 1F, "Strength added per enemy level");
        prologue = c.getBoolean("prologue", "story", true, "New players start in the prologue");
        bondAlways = c.getBoolean("bondAlways", "story", false, "A guide ship joins every player in a faction");
        invasions = c.getBoolean("invasions", "story", true, "The enemy faction attacks your sites");
        invasionWreck = c.getBoolean("invasionWreck", "story", true, "A lost site is left in ruins");
        invasionCalmMinutes = c.getInt("invasionCalmMinutes", "story", 10, 0, 10000, "Minutes without war after a fight");
        invasionQuietMinutes = c.getInt("invasionQuietMinutes", "story", 30, 0, 10000, "Minutes before the first war");
        counterChance = c.getInt("counterChance", "story", 30, 0, 100, "Percent chance of a counterattack");
        eventGapMinutes = c.getInt("eventGapMinutes", "story", 20, 0, 10000, "Minutes between story events");
        baseResidentsMax = c.getInt("baseResidentsMax", "story", 8, 0, 100, "Residents a base may hold");
        baseSettlersMax = c.getInt("baseSettlersMax", "story", 4, 0, 100, "Settlers a base may hold");
        factionAbilities = c.getBoolean("factionAbilities", "faction", true, "Faction members get their faction's abilities");
        captainAllyRep = c.getInt("captainAllyRep", "faction", 50, 0, 10000, "Reputation a captain needs to ally");
        desertRejoinMinutes = c.getInt("desertRejoinMinutes", "faction", 30, 0, 100000, "Minutes before a deserter may join again");
        recruitBase = c.getInt("recruitBase", "faction", 30, 0, 100, "Base percent chance to recruit a surrendered soldier");
        soldierMax = c.getInt("soldierMax", "faction", 10, 0, 1000, "Most soldiers a commander may lead");
        surrenderTicks = c.getInt("surrenderTicks", "faction", 6000, 0, 1000000, "Ticks a surrendered soldier waits");
        // The defaults fall from 25 percent at the first scale to 5 at the fourth.
        surrenderChance = list(c, "faction", "surrenderChance", new double[] {25, 15, 10, 5}, "Percent chance to surrender, by scale");
        commanderMaxLevel = c.getInt("commanderMaxLevel", "commander", 50, 1, 1000, "Highest commander level");
        commanderExpBase = c.getInt("commanderExpBase", "commander", 100, 1, 1000000, "EXP to leave level 0");
        commanderExpPerLevel = c.getInt("commanderExpPerLevel", "commander", 50, 0, 1000000, "EXP added per level");
        commanderLogExp = c.getInt("commanderLogExp", "commander", 500, 0, 1000000, "EXP of a commander log");
        commanderExpKill = num(c, "commander", "commanderExpKill", 0.5, "EXP per max HP of a killed enemy");
        commanderExpFleet = num(c, "commander", "commanderExpFleet", 0.5, "Share of a fleet kill's EXP for the owner");
        commanderBonus = list(c, "commander", "commanderBonus", new double[] {20, 4, 6, 10}, "Health, damage, armor, speed percent at the max level");
        originalsUnique = c.getBoolean("originalsUnique", "originals", true, "Each original ship belongs to one owner");
        originalsAnnounce = c.getBoolean("originalsAnnounce", "originals", true, "Announce who claims an original");
        originalsCommand = c.getBoolean("originalsCommand", "originals", true, "Captains buff their commanders");
        originalsPerPlayer = c.getInt("originalsPerPlayer", "originals", 3, 0, 1000, "Originals one player may own");
        // The lower bound is 1 here, while most other minute settings allow 0.
        originalsReturnMinutes = c.getInt("originalsReturnMinutes", "originals", 30, 1, 100000, "Minutes before a fallen original returns");
        beastChance = num(c, "originals", "beastChance", 5, "Percent chance a random egg hatches a beast");
        originalChanceSmall = num(c, "originals", "originalChanceSmall", 1, "Percent chance of an original from a small egg");
        originalChanceLarge = num(c, "originals", "originalChanceLarge", 3, "Percent chance of an original from a large egg");
        // The default doubles at each rank, from 0.5 to 4 percent.
        originalsDropChance = list(c, "originals", "originalsDropChance", new double[] {0.5, 1, 2, 4}, "Percent chance of an egg drop, by rank");
        raidEnabled = c.getBoolean("raidEnabled", "raid", true, "Raids on player bases");
        raidMinLevel = c.getInt("raidMinLevel", "raid", 5, 0, 1000, "Commander level before raids come");
        raidWarningSeconds = c.getInt("raidWarningSeconds", "raid", 60, 0, 3600, "Seconds of warning before a raid");
        raidIntervalDays = num(c, "raid", "raidIntervalDays", 3, "Days between raids");
        // Off by default; the four balance factors below are read either way.
        balanceEnabled = c.getBoolean("balanceEnabled", "balance", false, "Compress final HP and damage");
        balanceShipHP = c.getFloat("balanceShipHP", "balance", 50F, 0F, 10000F, "Ship HP factor");
        balanceShipDamage = c.getFloat("balanceShipDamage", "balance", 15F, 0F, 10000F, "Ship damage factor");
        balanceHostileDamage = c.getFloat("balanceHostileDamage", "balance", 15F, 0F, 10000F, "Enemy damage factor");
        balanceHostileHP = list(c, "balance", "balanceHostileHP", new double[] {50, 60, 70, 80}, "Enemy HP factor, by difficulty scale");
        // Saving once after every get writes all keys created with defaults in this run together,
        // and an unchanged file is left untouched.
        if (c.hasChanged()) c.save();
    }

    /**
     * Passes def both as the default stored for a new key and as the fallback handed to getDouble.
     */
    private static double num(Configuration c, String category, String key, double def, String comment) {
        return c.get(category, key, def, comment).getDouble(def);
    }

    /** A list setting; an empty or unreadable list reads as the default. */
    private static double[] list(Configuration c, String category, String key, double[] def, String comment) {
        double[] v = c.get(category, key, def, comment).getDoubleList();
        // Only null and empty fall back; any non-empty list is returned as read, with as many
        // entries as the file holds.
        return v == null || v.length == 0 ? def : v;
    }
}

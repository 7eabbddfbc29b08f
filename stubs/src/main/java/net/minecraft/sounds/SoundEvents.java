// Stand-in for the game API: the vanilla sound events (registered on first use; playing does nothing).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * Most ids here are short forms such as amethyst.block_chime, whereas the game registers
     * block.amethyst_block.chime, so lookups by the game's full sound ids do not match these
     * entries in this stub.
     */
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst.block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst.block_resonate");
    public static final SoundEvent ANVIL_LAND = register("anvil.land");
    public static final SoundEvent ANVIL_USE = register("anvil.use");
    public static final SoundEvent ARROW_SHOOT = register("arrow.shoot");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon.power_select");
    public static final SoundEvent BELL_BLOCK = register("bell.block");
    public static final SoundEvent BELL_RESONATE = register("bell.resonate");
    public static final SoundEvent BOOK_PAGE_TURN = register("book.page_turn");
    public static final SoundEvent BUCKET_EMPTY = register("bucket.empty");
    public static final SoundEvent BUCKET_EMPTY_LAVA = register("bucket.empty_lava");
    public static final SoundEvent BUCKET_FILL = register("bucket.fill");
    public static final SoundEvent BUCKET_FILL_LAVA = register("bucket.fill_lava");
    public static final SoundEvent CHEST_CLOSE = register("chest.close");
    public static final SoundEvent CHEST_OPEN = register("chest.open");
    public static final SoundEvent ELYTRA_FLYING = register("elytra.flying");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender.dragon_growl");
    public static final SoundEvent END_PORTAL_SPAWN = register("end.portal_spawn");
    public static final SoundEvent EVOKER_CAST_SPELL = register("evoker.cast_spell");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker.fangs_attack");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = register("evoker.prepare_attack");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge.use");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("firework.rocket_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework.rocket_launch");
    public static final SoundEvent FISHING_BOBBER_SPLASH = register("fishing.bobber_splash");
    public static final SoundEvent FROG_TONGUE = register("frog.tongue");
    public static final SoundEvent GENERIC_DEATH = register("generic.death");
    public static final SoundEvent GENERIC_HURT = register("generic.hurt");
    public static final SoundEvent GENERIC_SPLASH = register("generic.splash");
    public static final SoundEvent GENERIC_SWIM = register("generic.swim");
    public static final SoundEvent GLASS_BREAK = register("glass.break");
    public static final SoundEvent GUARDIAN_ATTACK = register("guardian.attack");
    public static final SoundEvent ILLUSIONER_PREPARE_MIRROR = register("illusioner.prepare_mirror");
    public static final SoundEvent IRON_GOLEM_REPAIR = register("iron.golem_repair");
    /**
     * This one and the two player attack sounds below already carry the game's full ids, as do all
     * the holder constants further down, so those match the game's entries by name.
     */
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    public static final SoundEvent ITEM_BREAK = register("item.break");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience.orb_pickup");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("entity.player.attack.sweep");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player.attack.strong");
    public static final SoundEvent PLAYER_HURT = register("player.hurt");
    public static final SoundEvent PLAYER_LEVELUP = register("player.levelup");
    public static final SoundEvent POINTED_DRIPSTONE_LAND = register("pointed.dripstone_land");
    public static final SoundEvent RAVAGER_ROAR = register("ravager.roar");
    public static final SoundEvent RAVAGER_STUNNED = register("ravager.stunned");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = register("respawn.anchor_charge");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk.shrieker_shriek");
    public static final SoundEvent SLIME_ATTACK = register("slime.attack");
    public static final SoundEvent SLIME_SQUISH = register("slime.squish");
    public static final SoundEvent SMITHING_TABLE_USE = register("smithing.table_use");
    public static final SoundEvent STONE_HIT = register("stone.hit");
    public static final SoundEvent STONE_PLACE = register("stone.place");
    public static final SoundEvent STONE_BREAK = register("stone.break");
    public static final SoundEvent UI_BUTTON_CLICK = register("ui.button_click");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast_challenge_complete");
    public static final SoundEvent UI_TOAST_IN = register("ui.toast_in");
    public static final SoundEvent VILLAGER_CELEBRATE = register("villager.celebrate");
    public static final SoundEvent VILLAGER_NO = register("villager.no");
    public static final SoundEvent VILLAGER_YES = register("villager.yes");
    public static final SoundEvent WARDEN_EMERGE = register("warden.emerge");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden.heartbeat");
    public static final SoundEvent WARDEN_HURT = register("warden.hurt");
    public static final SoundEvent WOOD_PLACE = register("wood.place");
    public static final SoundEvent WOOD_BREAK = register("wood.break");
    public static final SoundEvent ZOMBIE_AMBIENT = register("zombie.ambient");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = registerForHolder("item.armor.equip_iron");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_GENERIC = registerForHolder("item.armor.equip_generic");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("entity.generic.explode");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = registerForHolder("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = registerForHolder("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HARP = registerForHolder("block.note_block.harp");
    public static final Holder.Reference<SoundEvent> RAID_HORN = registerForHolder("event.raid.horn");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_1 = registerForHolder("item.trident.riptide_1");
    public static final Holder.Reference<SoundEvent> SHIELD_BLOCK = registerForHolder("item.shield.block");
    public static final Holder.Reference<SoundEvent> TRIDENT_THROW = registerForHolder("item.trident.throw");

    private SoundEvents() {}

    private static SoundEvent register(String id) { return registerForHolder(id).value(); }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, loc, SoundEvent.createVariableRangeEvent(loc));
    }
}

/*
 * Declares every item of the shincolle namespace as a queued entry in one NeoForge
 * DeferredRegister and exposes each entry as a public DeferredHolder constant. Loading the class
 * runs the static initializers top to bottom, and that only queues suppliers. No Item is built
 * until register(modBus) has attached the register to the mod event bus and the item registry is
 * filled. Plain materials use a default Item, block items wrap the matching ModBlocks entry,
 * equipment entries are generated from two enums into read-only maps, and spawn eggs bind
 * ModEntities types to two hex values. entries() hands the full set of queued holders to other
 * code.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.construction.ShipRecycle;
import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.item.AdmiralDeskBlockItem;
import com.brirera.shincolle.item.AmmoItem;
import com.brirera.shincolle.item.CombatRationItem;
import com.brirera.shincolle.item.ConstructionEggItem;
import com.brirera.shincolle.item.DeskPageItem;
import com.brirera.shincolle.item.DismantleHammerItem;
import com.brirera.shincolle.item.FleetCommandItem;
import com.brirera.shincolle.item.GrudgeItem;
import com.brirera.shincolle.item.LegacyCombatEquipmentItem;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;
import com.brirera.shincolle.item.MarriageRingItem;
import com.brirera.shincolle.item.ModernizationToolkitItem;
import com.brirera.shincolle.item.OpToolItem;
import com.brirera.shincolle.item.OwnerPaperItem;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.item.RecipePaperItem;
import com.brirera.shincolle.item.RepairBucketItem;
import com.brirera.shincolle.item.RepairGoddessItem;
import com.brirera.shincolle.item.ShipSpawnEggItem;
import com.brirera.shincolle.item.ShipTankItem;
import com.brirera.shincolle.item.SmallShipyardBlockItem;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.item.TargetWrenchItem;
import com.brirera.shincolle.item.ToyAirplaneItem;
import com.brirera.shincolle.item.TrainingBookItem;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

	/**
	 * The single register behind every constant below. It must be declared first because static
	 * fields initialize in textual order. Any earlier initializer calling ITEMS.register would see
	 * null here and throw a NullPointerException.
	 */
	private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "shincolle");

	/**
	 * register returns the holder at once and keeps the constructor reference or lambda as a
	 * deferred factory. GRUDGE.get() therefore only works after the item registry has been filled,
	 * not when this class loads.
	 */
	public static final DeferredHolder<Item, Item> GRUDGE = ITEMS.register("grudge", GrudgeItem::new);
	/**
	 * Materials with no behaviour of their own use a bare Item with default properties. They keep
	 * the vanilla stack size of 64 and carry little more than their registry name.
	 */
	public static final DeferredHolder<Item, Item> SUBLIMATED_GRUDGE = ITEMS.register("sublimated_grudge", () -> new Item(new Item.Properties()));
	public static final DeferredHolder<Item, Item> AMMO = ITEMS.register("ammo", AmmoItem::new);
	public static final DeferredHolder<Item, Item> AMMO_CONTAINER = ITEMS.register("ammo_container", () -> new Item(new Item.Properties()));
	public static final DeferredHolder<Item, Item> HEAVY_AMMO = ITEMS.register("heavy_ammo", () -> new Item(new Item.Properties()));
	public static final DeferredHolder<Item, Item> HEAVY_AMMO_CONTAINER = ITEMS.register("heavy_ammo_container", () -> new Item(new Item.Properties()));
	public static final DeferredHolder<Item, Item> INSTANT_CONSTRUCTION_MATERIAL = ITEMS.register("instant_construction_material", () -> new Item(new Item.Properties()));
	/**
	 * Both eggs are the same ConstructionEggItem class and differ only in the boolean: true for
	 * the small egg, false for the large one. What the flag changes is decided inside that class.
	 */
	public static final DeferredHolder<Item, Item> SMALL_SHIP_EGG = ITEMS.register("small_ship_egg", () -> new ConstructionEggItem(true));
	public static final DeferredHolder<Item, Item> LARGE_SHIP_EGG = ITEMS.register("large_ship_egg", () -> new ConstructionEggItem(false));
	public static final DeferredHolder<Item, Item> ABYSSIUM = ITEMS.register("abyssium", () -> new Item(new Item.Properties()));
	public static final DeferredHolder<Item, Item> ABYSSIUM_NUGGET = ITEMS.register("abyssium_nugget", () -> new Item(new Item.Properties()));
	public static final DeferredHolder<Item, Item> POLYMETAL_NUGGET = ITEMS.register("polymetal_nugget", () -> new Item(new Item.Properties()));
	public static final DeferredHolder<Item, Item> POLYMETAL = ITEMS.register("polymetal", () -> new Item(new Item.Properties()));

	/**
	 * SMALL_SHIPYARD has its own BlockItem subclass. The entries that follow, up to ABYSSAL_FRAME,
	 * wrap a ModBlocks block in a plain or anonymous BlockItem.
	 */
	public static final DeferredHolder<Item, Item> SMALL_SHIPYARD = ITEMS.register("small_shipyard", SmallShipyardBlockItem::new);
	/**
	 * ModBlocks.POLYMETAL_ORE.get() sits inside the lambda, so it runs only when the supplier is
	 * called during item registration. Calling it directly in the field initializer would fail if
	 * the block holder were not yet bound at class-load time.
	 */
	public static final DeferredHolder<Item, Item> POLYMETAL_ORE =
			ITEMS.register("polymetal_ore", () -> new BlockItem(ModBlocks.POLYMETAL_ORE.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> ABYSSIUM_BLOCK =
			ITEMS.register("abyssium_block", () -> new BlockItem(ModBlocks.ABYSSIUM_BLOCK.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> POLYMETAL_BLOCK =
			ITEMS.register("polymetal_block", () -> new BlockItem(ModBlocks.POLYMETAL_BLOCK.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> POLYMETAL_GRAVEL =
			ITEMS.register("polymetal_gravel", () -> new BlockItem(ModBlocks.POLYMETAL_GRAVEL.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> VOLCANO_BLOCK =
			ITEMS.register("volcano_block", () -> new BlockItem(ModBlocks.VOLCANO_BLOCK.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> VOLCANO_CORE =
			ITEMS.register("volcano_core", () -> new BlockItem(ModBlocks.VOLCANO_CORE.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> GRUDGE_DECO_BLOCK =
			ITEMS.register("grudge_deco_block", () -> new BlockItem(ModBlocks.GRUDGE_DECO_BLOCK.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> GRUDGE_BLOCK =
			ITEMS.register("grudge_block", () -> new BlockItem(ModBlocks.GRUDGE_BLOCK.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> COMPRESSED_GRUDGE_BLOCK =
			ITEMS.register("compressed_grudge_block", () -> new BlockItem(ModBlocks.COMPRESSED_GRUDGE_BLOCK.get(), new Item.Properties()) {
				// lists the recycled materials stored on the stack, if any
				@Override
				public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
					// The null test must come before contains, because StackData.get can give null
					// for a stack with no stored data. Only a stack whose data holds a "mats" key
					// gets material lines; every other stack of this item shows no extra tooltip.
					if (StackData.get(stack) != null && StackData.get(stack).contains("mats")) {
						// ShipRecycle.carriedMaterials reads the materials back from the stack,
						// and the construction egg's own formatting method writes them. Both
						// tooltips are therefore built by the same code path.
						ConstructionEggItem.appendMaterials(ShipRecycle.carriedMaterials(stack), tooltip);
					}
				}
			});
	public static final DeferredHolder<Item, Item> SUBLIMATED_GRUDGE_BLOCK =
			ITEMS.register("sublimated_grudge_block", () -> new BlockItem(ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> WAYPOINT =
			ITEMS.register("waypoint", () -> new BlockItem(ModBlocks.WAYPOINT.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> CRANE =
			ITEMS.register("crane", () -> new BlockItem(ModBlocks.CRANE.get(), new Item.Properties()));
	public static final DeferredHolder<Item, Item> ABYSSAL_FRAME =
			ITEMS.register("abyssal_frame", () -> new BlockItem(ModBlocks.ABYSSAL_FRAME.get(), new Item.Properties()));
	/**
	 * Like SMALL_SHIPYARD, ADMIRAL_DESK uses its own BlockItem subclass whose no-argument
	 * constructor has to supply the block. That is why no ModBlocks lookup appears here.
	 */
	public static final DeferredHolder<Item, Item> ADMIRAL_DESK = ITEMS.register("admiral_desk", AdmiralDeskBlockItem::new);
	/**
	 * DESK_RADAR and DESK_BOOK are the same DeskPageItem class, told apart only by the integer
	 * passed to its constructor.
	 */
	public static final DeferredHolder<Item, Item> DESK_RADAR = ITEMS.register("desk_radar", () -> new DeskPageItem(1));
	public static final DeferredHolder<Item, Item> DESK_BOOK = ITEMS.register("desk_book", () -> new DeskPageItem(2));
	public static final DeferredHolder<Item, Item> TARGET_WRENCH = ITEMS.register("target_wrench", TargetWrenchItem::new);
	public static final DeferredHolder<Item, Item> POINTER_STAFF = ITEMS.register("pointer_staff", PointerStaffItem::new);
	public static final DeferredHolder<Item, Item> MODERNIZATION_TOOLKIT = ITEMS.register("modernization_toolkit", ModernizationToolkitItem::new);
	/**
	 * Registers one item per LegacyCombatEquipment constant at this point in the field list. These
	 * entries are queued after MODERNIZATION_TOOLKIT and before the support equipment. The map
	 * lets callers find an item holder from its enum definition.
	 */
	public static final Map<LegacyCombatEquipment, DeferredHolder<Item, Item>> COMBAT_EQUIPMENT = registerCombatEquipment();
	/**
	 * Pulls one entry out of the map built on the line above and gives it its own constant. This
	 * depends on COMBAT_EQUIPMENT being initialized first; if the two lines were swapped, the
	 * lookup would hit a null map.
	 */
	public static final DeferredHolder<Item, Item> FIVE_INCH_SINGLE_CANNON = COMBAT_EQUIPMENT.get(LegacyCombatEquipment.FIVE_INCH_SINGLE_CANNON);
	/**
	 * Support equipment is generated the same way, one item per LegacySupportEquipment constant.
	 * It is queued after all combat equipment because this initializer runs later.
	 */
	public static final Map<LegacySupportEquipment, DeferredHolder<Item, Item>> SUPPORT_EQUIPMENT = registerSupportEquipment();
	public static final DeferredHolder<Item, Item> DISMANTLE_HAMMER = ITEMS.register("dismantle_hammer", DismantleHammerItem::new);
	/**
	 * stacksTo(1) limits the ring to one per stack, unlike the default-property items above.
	 */
	public static final DeferredHolder<Item, Item> MARRIAGE_RING =
			ITEMS.register("marriage_ring", () -> new MarriageRingItem(new Item.Properties().stacksTo(1)));
	public static final DeferredHolder<Item, Item> FLEET_COMMAND = ITEMS.register("fleet_command", FleetCommandItem::new);
	/**
	 * Uses the no-argument CombatRationItem constructor, whereas the five entries below each pass
	 * a Variant explicitly.
	 */
	public static final DeferredHolder<Item, Item> COMBAT_RATION = ITEMS.register("combat_ration", () -> new CombatRationItem());
	public static final DeferredHolder<Item, Item> COMBAT_RATION_GRUDGE =
			ITEMS.register("combat_ration_grudge", () -> new CombatRationItem(CombatRationItem.Variant.RICE_BALL_GRUDGE));
	public static final DeferredHolder<Item, Item> COMBAT_RATION_LARGE =
			ITEMS.register("combat_ration_large", () -> new CombatRationItem(CombatRationItem.Variant.RICE_BALL_LARGE));
	public static final DeferredHolder<Item, Item> COMBAT_RATION_LARGE_GRUDGE =
			ITEMS.register("combat_ration_large_grudge", () -> new CombatRationItem(CombatRationItem.Variant.RICE_BALL_LARGE_GRUDGE));
	public static final DeferredHolder<Item, Item> COMBAT_RATION_ICE_CREAM =
			ITEMS.register("combat_ration_ice_cream", () -> new CombatRationItem(CombatRationItem.Variant.ICE_CREAM));
	public static final DeferredHolder<Item, Item> COMBAT_RATION_ICE_CREAM_GRUDGE =
			ITEMS.register("combat_ration_ice_cream_grudge", () -> new CombatRationItem(CombatRationItem.Variant.ICE_CREAM_GRUDGE));
	public static final DeferredHolder<Item, Item> TOY_AIRPLANE = ITEMS.register("toy_airplane", ToyAirplaneItem::new);
	public static final DeferredHolder<Item, Item> OWNER_PAPER = ITEMS.register("owner_paper", OwnerPaperItem::new);
	public static final DeferredHolder<Item, Item> OP_TOOL = ITEMS.register("op_tool", OpToolItem::new);
	/**
	 * The four tanks are one ShipTankItem class, distinguished only by the Size passed in, SMALL
	 * through HUGE.
	 */
	public static final DeferredHolder<Item, Item> SHIP_TANK_SMALL =
			ITEMS.register("ship_tank_small", () -> new ShipTankItem(ShipTankItem.Size.SMALL));
	public static final DeferredHolder<Item, Item> SHIP_TANK_MEDIUM =
			ITEMS.register("ship_tank_medium", () -> new ShipTankItem(ShipTankItem.Size.MEDIUM));
	public static final DeferredHolder<Item, Item> SHIP_TANK_LARGE =
			ITEMS.register("ship_tank_large", () -> new ShipTankItem(ShipTankItem.Size.LARGE));
	public static final DeferredHolder<Item, Item> SHIP_TANK_HUGE =
			ITEMS.register("ship_tank_huge", () -> new ShipTankItem(ShipTankItem.Size.HUGE));
	public static final DeferredHolder<Item, Item> REPAIR_BUCKET = ITEMS.register("repair_bucket", RepairBucketItem::new);
	public static final DeferredHolder<Item, Item> REPAIR_GODDESS = ITEMS.register("repair_goddess", RepairGoddessItem::new);
	public static final DeferredHolder<Item, Item> TRAINING_BOOK = ITEMS.register("training_book", TrainingBookItem::new);
	public static final DeferredHolder<Item, Item> RECIPE_PAPER = ITEMS.register("recipe_paper", RecipePaperItem::new);
	/** Items only the legacy code has, registered by ModLegacyBlocks.init(); null until then. */
	public static Item ResoniteCrystal, AdmiralCannon, CommanderLog, HangarPlan, MachineRemote, MovePlan;

	/**
	 * Private, so the class is used only through its static members and never instantiated.
	 */
	private ModItems() {
	}

	/**
	 * Builds the support-equipment map by walking LegacySupportEquipment.values() in order. For
	 * each constant it queues an item under definition.id() and stores the holder that comes back.
	 * Each lambda captures its own constant, so the deferred supplier later builds a
	 * LegacySupportEquipmentItem for that definition alone. Every id becomes a path under
	 * shincolle in this same register, so it must not collide with any other name queued here. The
	 * map is returned wrapped read-only; an enum with no constants yields an empty map.
	 */
	private static Map<LegacySupportEquipment, DeferredHolder<Item, Item>> registerSupportEquipment() {
		// EnumMap keys by ordinal, so iteration over the result follows the enum's declaration
		// order.
		Map<LegacySupportEquipment, DeferredHolder<Item, Item>> result = new EnumMap<>(LegacySupportEquipment.class);
		for (LegacySupportEquipment definition : LegacySupportEquipment.values()) {
			result.put(definition, ITEMS.register(definition.id(), () -> new LegacySupportEquipmentItem(definition)));
		}
		// Wrapping hides the EnumMap behind a read-only view, so holders can be looked up but not
		// added or replaced from outside.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Same steps as registerSupportEquipment, applied to LegacyCombatEquipment and producing
	 * LegacyCombatEquipmentItem instances. It is invoked from the COMBAT_EQUIPMENT initializer,
	 * which runs before the SUPPORT_EQUIPMENT one, so combat ids are queued first.
	 */
	private static Map<LegacyCombatEquipment, DeferredHolder<Item, Item>> registerCombatEquipment() {
		Map<LegacyCombatEquipment, DeferredHolder<Item, Item>> result = new EnumMap<>(LegacyCombatEquipment.class);
		for (LegacyCombatEquipment definition : LegacyCombatEquipment.values()) {
			// The enhanced-for variable is a fresh, effectively final binding on each pass, which
			// is what allows the lambda to capture it. Each supplier therefore sees its own
			// definition rather than the last one in the loop.
			result.put(definition, ITEMS.register(definition.id(), () -> new LegacyCombatEquipmentItem(definition)));
		}
		return Collections.unmodifiableMap(result);
	}
	/**
	 * These eggs are declared after the helper methods, but static fields still initialize in
	 * textual order, so they are queued after every item above. ShipSpawnEggItem.of receives the
	 * ModEntities holder itself rather than a resolved entity type, plus two hex values passed as
	 * written.
	 */
	public static final DeferredHolder<Item, Item> INAZUMA_SPAWN_EGG =
			ITEMS.register("inazuma_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.INAZUMA, 0xC8B7D8, 0x6A274A));
	public static final DeferredHolder<Item, Item> HIBIKI_SPAWN_EGG =
			ITEMS.register("hibiki_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.HIBIKI, 0xB7C7DB, 0x344968));
	public static final DeferredHolder<Item, Item> AKATSUKI_SPAWN_EGG =
			ITEMS.register("akatsuki_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.AKATSUKI, 0x3A3038, 0xD9B45F));
	public static final DeferredHolder<Item, Item> IKAZUCHI_SPAWN_EGG =
			ITEMS.register("ikazuchi_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.IKAZUCHI, 0x252438, 0xD8B36A));
	/**
	 * Each mob variant reuses the first hex value of its named counterpart and changes only the
	 * second. For example, INAZUMA passes 0xC8B7D8 and 0x6A274A, while INAZUMA_MOB passes 0xC8B7D8
	 * and 0x3A1830. The same pairing holds for HIBIKI, AKATSUKI, IKAZUCHI, SHIMAKAZE, NAGATO,
	 * SUBMARINE_U511, SUBMARINE_RO500 and YAMATO.
	 */
	public static final DeferredHolder<Item, Item> INAZUMA_MOB_SPAWN_EGG =
			ITEMS.register("inazuma_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.INAZUMA_MOB, 0xC8B7D8, 0x3A1830));
	public static final DeferredHolder<Item, Item> HIBIKI_MOB_SPAWN_EGG =
			ITEMS.register("hibiki_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.HIBIKI_MOB, 0xB7C7DB, 0x1F2A41));
	public static final DeferredHolder<Item, Item> AKATSUKI_MOB_SPAWN_EGG =
			ITEMS.register("akatsuki_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.AKATSUKI_MOB, 0x3A3038, 0x76572D));
	public static final DeferredHolder<Item, Item> IKAZUCHI_MOB_SPAWN_EGG =
			ITEMS.register("ikazuchi_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.IKAZUCHI_MOB, 0x252438, 0x765E36));
	public static final DeferredHolder<Item, Item> TENRYUU_SPAWN_EGG =
			ITEMS.register("tenryuu_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.TENRYUU, 0x403B36, 0xAA2238));
	public static final DeferredHolder<Item, Item> TATSUTA_SPAWN_EGG =
			ITEMS.register("tatsuta_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.TATSUTA, 0xE8E1D4, 0x84354B));
	public static final DeferredHolder<Item, Item> CARRIER_KAGA_SPAWN_EGG =
			ITEMS.register("carrier_kaga_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.CARRIER_KAGA, 0xEEE9DE, 0x7B2637));
	/**
	 * CARRIER_AKAGI passes the same two values as CARRIER_KAGA, 0xEEE9DE and 0x7B2637, in swapped
	 * order.
	 */
	public static final DeferredHolder<Item, Item> CARRIER_AKAGI_SPAWN_EGG =
			ITEMS.register("carrier_akagi_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.CARRIER_AKAGI, 0x7B2637, 0xEEE9DE));
	public static final DeferredHolder<Item, Item> CA_HIME_SPAWN_EGG =
			ITEMS.register("ca_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.CA_HIME, 0xD9D3CB, 0x78334E));
	public static final DeferredHolder<Item, Item> ATAGO_SPAWN_EGG =
			ITEMS.register("atago_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.ATAGO, 0x5A302D, 0xD7B09A));
	public static final DeferredHolder<Item, Item> TAKAO_SPAWN_EGG =
			ITEMS.register("takao_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.TAKAO, 0x302A35, 0xC9A17D));
	public static final DeferredHolder<Item, Item> KONGOU_SPAWN_EGG =
			ITEMS.register("kongou_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.KONGOU, 0x49332C, 0xD7C7A0));
	public static final DeferredHolder<Item, Item> HIEI_SPAWN_EGG =
			ITEMS.register("hiei_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.HIEI, 0x3D3030, 0xC5A27D));
	public static final DeferredHolder<Item, Item> HARUNA_SPAWN_EGG =
			ITEMS.register("haruna_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.HARUNA, 0x40372F, 0xD8C0A2));
	public static final DeferredHolder<Item, Item> KIRISHIMA_SPAWN_EGG =
			ITEMS.register("kirishima_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.KIRISHIMA, 0x2D2A33, 0xC7B89F));
	/**
	 * From here, many abyssal entries share 0x292536 as the first value and differ only in the
	 * second.
	 */
	public static final DeferredHolder<Item, Item> CARRIER_WO_SPAWN_EGG =
			ITEMS.register("carrier_wo_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.CARRIER_WO, 0x292536, 0xC7B7D8));
	public static final DeferredHolder<Item, Item> BATTLESHIP_RU_SPAWN_EGG =
			ITEMS.register("battleship_ru_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.BATTLESHIP_RU, 0x292536, 0xB43A3A));
	public static final DeferredHolder<Item, Item> BATTLESHIP_TA_SPAWN_EGG =
			ITEMS.register("battleship_ta_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.BATTLESHIP_TA, 0x292536, 0x917856));
	public static final DeferredHolder<Item, Item> BATTLESHIP_RE_SPAWN_EGG =
			ITEMS.register("battleship_re_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.BATTLESHIP_RE, 0x292536, 0xB9C8DB));
	public static final DeferredHolder<Item, Item> TRANSPORT_WA_SPAWN_EGG =
			ITEMS.register("transport_wa_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.TRANSPORT_WA, 0x493F39, 0xC9B37C));
	public static final DeferredHolder<Item, Item> SUBMARINE_KA_SPAWN_EGG =
			ITEMS.register("submarine_ka_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_KA, 0x26323D, 0x8CA7B3));
	public static final DeferredHolder<Item, Item> SUBMARINE_YO_SPAWN_EGG =
			ITEMS.register("submarine_yo_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_YO, 0x26323D, 0xB7A084));
	public static final DeferredHolder<Item, Item> SUBMARINE_SO_SPAWN_EGG =
			ITEMS.register("submarine_so_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_SO, 0x26323D, 0xBA5362));
	public static final DeferredHolder<Item, Item> CARRIER_HIME_SPAWN_EGG =
			ITEMS.register("carrier_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.CARRIER_HIME, 0x292536, 0xCDBEC8));
	public static final DeferredHolder<Item, Item> AIRFIELD_HIME_SPAWN_EGG =
			ITEMS.register("airfield_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.AIRFIELD_HIME, 0x463A36, 0xD4C4AC));
	public static final DeferredHolder<Item, Item> BATTLESHIP_HIME_SPAWN_EGG =
			ITEMS.register("battleship_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.BATTLESHIP_HIME, 0x292536, 0xD1C4D1));
	public static final DeferredHolder<Item, Item> DESTROYER_HIME_SPAWN_EGG =
			ITEMS.register("destroyer_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.DESTROYER_HIME, 0x292536, 0xC26379));
	public static final DeferredHolder<Item, Item> HARBOUR_HIME_SPAWN_EGG =
			ITEMS.register("harbour_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.HARBOUR_HIME, 0x39333A, 0xD4B19A));
	public static final DeferredHolder<Item, Item> ISOLATED_HIME_SPAWN_EGG =
			ITEMS.register("isolated_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.ISOLATED_HIME, 0x27242B, 0xD8D1C4));
	public static final DeferredHolder<Item, Item> MIDWAY_HIME_SPAWN_EGG =
			ITEMS.register("midway_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.MIDWAY_HIME, 0x292536, 0xCDB9A1));
	public static final DeferredHolder<Item, Item> NORTHERN_HIME_SPAWN_EGG =
			ITEMS.register("northern_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.NORTHERN_HIME, 0xEDE7DE, 0x667B94));
	public static final DeferredHolder<Item, Item> CARRIER_WD_SPAWN_EGG =
			ITEMS.register("carrier_wd_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.CARRIER_WD, 0x292536, 0xD5C1AA));
	public static final DeferredHolder<Item, Item> SHIMAKAZE_SPAWN_EGG =
			ITEMS.register("shimakaze_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SHIMAKAZE, 0xE8C0A0, 0xB54838));
	public static final DeferredHolder<Item, Item> SHIMAKAZE_MOB_SPAWN_EGG =
			ITEMS.register("shimakaze_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SHIMAKAZE_MOB, 0xE8C0A0, 0x4C3528));
	public static final DeferredHolder<Item, Item> NAGATO_SPAWN_EGG =
			ITEMS.register("nagato_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.NAGATO, 0x4A3B48, 0xD7C2A7));
	public static final DeferredHolder<Item, Item> NAGATO_MOB_SPAWN_EGG =
			ITEMS.register("nagato_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.NAGATO_MOB, 0x4A3B48, 0x7C2838));
	public static final DeferredHolder<Item, Item> SUBMARINE_U511_SPAWN_EGG =
			ITEMS.register("submarine_u511_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_U511, 0xE6DDD0, 0x49677B));
	public static final DeferredHolder<Item, Item> SUBMARINE_U511_MOB_SPAWN_EGG =
			ITEMS.register("submarine_u511_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_U511_MOB, 0xE6DDD0, 0x263C4E));
	public static final DeferredHolder<Item, Item> SUBMARINE_RO500_SPAWN_EGG =
			ITEMS.register("submarine_ro500_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_RO500, 0xD8B28C, 0x7D3328));
	public static final DeferredHolder<Item, Item> SUBMARINE_RO500_MOB_SPAWN_EGG =
			ITEMS.register("submarine_ro500_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_RO500_MOB, 0xD8B28C, 0x3C211D));
	public static final DeferredHolder<Item, Item> SUBMARINE_HIME_SPAWN_EGG =
			ITEMS.register("submarine_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_HIME, 0xE5DDD4, 0x6B263A));
	public static final DeferredHolder<Item, Item> SUBMARINE_NEW_HIME_SPAWN_EGG =
			ITEMS.register("submarine_new_hime_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.SUBMARINE_NEW_HIME, 0xD9D5D2, 0xB9415A));
	public static final DeferredHolder<Item, Item> YAMATO_SPAWN_EGG =
			ITEMS.register("yamato_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.YAMATO, 0x493C3B, 0xD8B896));
	public static final DeferredHolder<Item, Item> YAMATO_MOB_SPAWN_EGG =
			ITEMS.register("yamato_mob_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.YAMATO_MOB, 0x493C3B, 0x8A2434));
	public static final DeferredHolder<Item, Item> ABYSSAL_DESTROYER_I_SPAWN_EGG =
			ITEMS.register("abyssal_destroyer_i_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.ABYSSAL_DESTROYER_I, 0x202735, 0xD94B65));
	public static final DeferredHolder<Item, Item> ABYSSAL_DESTROYER_RO_SPAWN_EGG =
			ITEMS.register("abyssal_destroyer_ro_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.ABYSSAL_DESTROYER_RO, 0x202735, 0x8C91A0));
	public static final DeferredHolder<Item, Item> ABYSSAL_DESTROYER_HA_SPAWN_EGG =
			ITEMS.register("abyssal_destroyer_ha_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.ABYSSAL_DESTROYER_HA, 0x202735, 0xB44C5B));
	public static final DeferredHolder<Item, Item> ABYSSAL_DESTROYER_NI_SPAWN_EGG =
			ITEMS.register("abyssal_destroyer_ni_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.ABYSSAL_DESTROYER_NI, 0x202735, 0xD9C889));
	public static final DeferredHolder<Item, Item> HEAVY_CRUISER_RI_SPAWN_EGG =
			ITEMS.register("heavy_cruiser_ri_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.HEAVY_CRUISER_RI, 0x292536, 0xB99C77));
	public static final DeferredHolder<Item, Item> HEAVY_CRUISER_NE_SPAWN_EGG =
			ITEMS.register("heavy_cruiser_ne_spawn_egg", () -> ShipSpawnEggItem.of(ModEntities.HEAVY_CRUISER_NE, 0x292536, 0xC95A73));

	/**
	 * Call this once with the mod event bus during mod construction. Until then no holder in this
	 * class is bound, and get() on any of them fails. Block items resolve ModBlocks holders inside
	 * their suppliers, so those blocks must be registered as well by the time items are built.
	 */
	public static void register(final IEventBus modBus) {
		// Attaching here is what makes NeoForge run every queued supplier when the item registry
		// is populated.
		ITEMS.register(modBus);
	}

	/**
	 * Returns the register's view of every holder queued above, including the generated equipment
	 * and the spawn eggs. The legacy static Item fields are not part of it, because they never
	 * pass through ITEMS.
	 */
	public static Collection<DeferredHolder<Item, ? extends Item>> entries() {
		return ITEMS.getEntries();
	}
}

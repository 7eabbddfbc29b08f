/*
 * Client-only registration hub that NeoForge calls on the mod event bus while the client loads,
 * with each static handler running once when its event fires. registerLayers binds model layer
 * keys to mesh builders, and registerRenderers then maps entity types to renderer factories built
 * from those same keys and the shared texture constants. registerScreens maps menu types to screen
 * constructors, and registerClientExtensions gives the admiral desk item a custom renderer.
 * clientSetup moves the rest onto the main thread: the config screen, a block render layer, two
 * block entity renderers and an item model predicate. The only shared state is the immutable
 * texture locations, which several factories reuse.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.model.AbyssMissileModel;
import com.brirera.shincolle.client.model.AbyssalDestroyerHaModel;
import com.brirera.shincolle.client.model.AbyssalDestroyerIModel;
import com.brirera.shincolle.client.model.AbyssalDestroyerNiModel;
import com.brirera.shincolle.client.model.AbyssalDestroyerRoModel;
import com.brirera.shincolle.client.model.AirfieldHimeModel;
import com.brirera.shincolle.client.model.AkatsukiModel;
import com.brirera.shincolle.client.model.AtagoModel;
import com.brirera.shincolle.client.model.BattleshipHimeModel;
import com.brirera.shincolle.client.model.BattleshipReModel;
import com.brirera.shincolle.client.model.BattleshipRuModel;
import com.brirera.shincolle.client.model.BattleshipTaModel;
import com.brirera.shincolle.client.model.CAHimeModel;
import com.brirera.shincolle.client.model.CarrierAkagiModel;
import com.brirera.shincolle.client.model.CarrierHimeModel;
import com.brirera.shincolle.client.model.CarrierKagaModel;
import com.brirera.shincolle.client.model.CarrierWDModel;
import com.brirera.shincolle.client.model.CarrierWoModel;
import com.brirera.shincolle.client.model.DestroyerHimeModel;
import com.brirera.shincolle.client.model.FloatingFortModel;
import com.brirera.shincolle.client.model.HarbourHimeModel;
import com.brirera.shincolle.client.model.HarunaModel;
import com.brirera.shincolle.client.model.HeavyCruiserNeModel;
import com.brirera.shincolle.client.model.HeavyCruiserRiModel;
import com.brirera.shincolle.client.model.HibikiModel;
import com.brirera.shincolle.client.model.HieiModel;
import com.brirera.shincolle.client.model.IkazuchiModel;
import com.brirera.shincolle.client.model.InazumaModel;
import com.brirera.shincolle.client.model.IsolatedHimeModel;
import com.brirera.shincolle.client.model.KirishimaModel;
import com.brirera.shincolle.client.model.KongouModel;
import com.brirera.shincolle.client.model.LargeShipyardModel;
import com.brirera.shincolle.client.model.LightShellModel;
import com.brirera.shincolle.client.model.MidwayHimeModel;
import com.brirera.shincolle.client.model.MountAfHModel;
import com.brirera.shincolle.client.model.MountBaHModel;
import com.brirera.shincolle.client.model.MountCaHModel;
import com.brirera.shincolle.client.model.MountCaWDModel;
import com.brirera.shincolle.client.model.MountHbHModel;
import com.brirera.shincolle.client.model.MountIsHModel;
import com.brirera.shincolle.client.model.MountMiHModel;
import com.brirera.shincolle.client.model.MountSuHModel;
import com.brirera.shincolle.client.model.NagatoModel;
import com.brirera.shincolle.client.model.NorthernHimeModel;
import com.brirera.shincolle.client.model.RensouhouModel;
import com.brirera.shincolle.client.model.RensouhouSModel;
import com.brirera.shincolle.client.model.ShimakazeModel;
import com.brirera.shincolle.client.model.SmallShipyardModel;
import com.brirera.shincolle.client.model.SubmarineHimeModel;
import com.brirera.shincolle.client.model.SubmarineKaModel;
import com.brirera.shincolle.client.model.SubmarineNewHimeModel;
import com.brirera.shincolle.client.model.SubmarineRo500Model;
import com.brirera.shincolle.client.model.SubmarineSoModel;
import com.brirera.shincolle.client.model.SubmarineU511Model;
import com.brirera.shincolle.client.model.SubmarineYoModel;
import com.brirera.shincolle.client.model.TakaoModel;
import com.brirera.shincolle.client.model.TatsutaModel;
import com.brirera.shincolle.client.model.TenryuuModel;
import com.brirera.shincolle.client.model.TransportWaModel;
import com.brirera.shincolle.client.model.VortexModel;
import com.brirera.shincolle.client.model.YamatoModel;
import com.brirera.shincolle.client.render.AbyssMissileRenderer;
import com.brirera.shincolle.client.render.AbyssalDestroyerIRenderer;
import com.brirera.shincolle.client.render.AdmiralDeskItemRenderer;
import com.brirera.shincolle.client.render.AdmiralDeskRenderer;
import com.brirera.shincolle.client.render.CombatProjectileRenderer;
import com.brirera.shincolle.client.render.FloatingFortRenderer;
import com.brirera.shincolle.client.render.LargeShipyardRenderer;
import com.brirera.shincolle.client.render.LightShellRenderer;
import com.brirera.shincolle.client.render.RensouhouRenderer;
import com.brirera.shincolle.client.render.ShipFishingHookRenderer;
import com.brirera.shincolle.client.render.ShipRenderer;
import com.brirera.shincolle.client.render.SmallShipyardRenderer;
import com.brirera.shincolle.client.render.TatsutaBeamRenderer;
import com.brirera.shincolle.client.screen.AdmiralDeskScreen;
import com.brirera.shincolle.client.screen.CraneScreen;
import com.brirera.shincolle.client.screen.FleetCommandScreen;
import com.brirera.shincolle.client.screen.LargeShipyardScreen;
import com.brirera.shincolle.client.screen.RecipePaperScreen;
import com.brirera.shincolle.client.screen.ShinColleConfigScreen;
import com.brirera.shincolle.client.screen.ShipEquipmentScreen;
import com.brirera.shincolle.client.screen.SmallShipyardScreen;
import com.brirera.shincolle.client.screen.VolcanoCoreScreen;
import com.brirera.shincolle.init.ModBlockEntities;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModMenus;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.CraneMenu;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.menu.LargeShipyardMenu;
import com.brirera.shincolle.menu.RecipePaperMenu;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.menu.SmallShipyardMenu;
import com.brirera.shincolle.menu.VolcanoCoreMenu;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Registers entity renderers, layers, menu screens, and block entity renderers on the mod bus,
 * and wires the config screen via the container-specific registerExtensionPoint API.
 */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {

    /**
     * Texture locations are built once, when the class loads, and captured by the renderer
     * factories below, which the game may call again on every resource reload.
     * fromNamespaceAndPath only checks the characters of the path. A path that is well formed but
     * names no file is therefore not caught here, and shows up only when the entity is drawn.
     */
    private static final ResourceLocation INAZUMA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerinazuma.png");
    /**
     * Many of these constants are used by two registrations, a plain entity type and its _MOB
     * twin, so changing one constant or its file changes how both entity types look.
     */
    private static final ResourceLocation HIBIKI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerhibiki.png");
    private static final ResourceLocation AKATSUKI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerakatsuki.png");
    private static final ResourceLocation CARRIER_KAGA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycarrierkaga.png");
    /**
     * Unlike its neighbours, this path has no "entity" prefix, so it must match the file name as
     * it stands; resource paths are lowercase and compared exactly.
     */
    private static final ResourceLocation CARRIER_AKAGI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/carrier_akagi.png");
    /**
     * CA_HIME has a single registration below, with no _MOB twin, so this texture serves one
     * entity type.
     */
    private static final ResourceLocation CA_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycahime.png");
    private static final ResourceLocation ATAGO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycruiseratago.png");
    private static final ResourceLocation TAKAO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycruisertakao.png");
    private static final ResourceLocation KONGOU_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybbkongou.png");
    private static final ResourceLocation HIEI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybbhiei.png");
    private static final ResourceLocation HARUNA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybbharuna.png");
    private static final ResourceLocation KIRISHIMA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybbkirishima.png");
    private static final ResourceLocation CARRIER_WO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycarrierwo.png");
    private static final ResourceLocation IKAZUCHI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerikazuchi.png");
    private static final ResourceLocation TENRYUU_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycruisertenryuu.png");
    private static final ResourceLocation TATSUTA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycruisertatsuta.png");
    private static final ResourceLocation DESTROYER_RO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerro.png");
    private static final ResourceLocation DESTROYER_HA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerha.png");
    private static final ResourceLocation DESTROYER_NI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerni.png");
    private static final ResourceLocation HEAVY_CRUISER_RI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entityheavycruiserri.png");
    private static final ResourceLocation HEAVY_CRUISER_NE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entityheavycruiserne.png");
    private static final ResourceLocation BATTLESHIP_RU_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybattleshipru.png");
    private static final ResourceLocation BATTLESHIP_TA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybattleshipta.png");
    private static final ResourceLocation BATTLESHIP_RE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybattleshipre.png");
    private static final ResourceLocation TRANSPORT_WA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitytransportwa.png");
    private static final ResourceLocation SUBMARINE_KA_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitysubmka.png");
    private static final ResourceLocation SUBMARINE_YO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitysubmyo.png");
    private static final ResourceLocation SUBMARINE_SO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitysubmso.png");
    /**
     * Hime body textures; for the himes that get a seat, the seat's texture is a separate constant
     * further down.
     */
    private static final ResourceLocation CARRIER_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycarrierhime.png");
    private static final ResourceLocation AIRFIELD_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entityairfieldhime.png");
    private static final ResourceLocation BATTLESHIP_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybattleshiphime.png");
    private static final ResourceLocation DESTROYER_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyerhime.png");
    private static final ResourceLocation HARBOUR_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entityharbourhime.png");
    private static final ResourceLocation ISOLATED_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entityisolatedhime.png");
    private static final ResourceLocation MIDWAY_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymidwayhime.png");
    private static final ResourceLocation NORTHERN_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitynorthernhime.png");
    private static final ResourceLocation CARRIER_WD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitycarrierwdemon.png");
    private static final ResourceLocation SHIMAKAZE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitydestroyershimakaze.png");
    /**
     * Only RensouhouS uses this texture; the plain Rensouhou entity types get RensouhouRenderer
     * and take no texture from this class.
     */
    private static final ResourceLocation RENSOUHOU_S_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entityrensouhous.png");
    private static final ResourceLocation NAGATO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybattleshipnagato.png");
    private static final ResourceLocation SUBMARINE_U511_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitysubmu511.png");
    private static final ResourceLocation SUBMARINE_RO500_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitysubmro500.png");
    private static final ResourceLocation SUBMARINE_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitysubmhime.png");
    /**
     * The eight mount textures are never bound to an entity type directly. Each one goes into a
     * HimeSeat together with the Mount model of the same suffix, while the mount entity types
     * themselves get NoopRenderer.
     */
    private static final ResourceLocation SUBMARINE_HIME_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymountsuh.png");
    private static final ResourceLocation AIRFIELD_HIME_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymountafh.png");
    private static final ResourceLocation BATTLESHIP_HIME_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymountbah.png");
    private static final ResourceLocation CARRIER_HIME_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymountcah.png");
    private static final ResourceLocation CARRIER_WD_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymountcawd.png");
    private static final ResourceLocation HARBOUR_HIME_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymounthbh.png");
    private static final ResourceLocation ISOLATED_HIME_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymountish.png");
    private static final ResourceLocation MIDWAY_HIME_MOUNT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitymountmih.png");
    /**
     * Used for SUBMARINE_NEW_HIME, whose renderer has no HimeSeat, unlike SUBMARINE_HIME, which
     * pairs its own texture with the SuH mount.
     */
    private static final ResourceLocation SUBMARINE_NEW_HIME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitysubmhimenew.png");
    /**
     * Shared by YAMATO and YAMATO_MOB; YAMATO_BEAM gets CombatProjectileRenderer and no texture
     * from here.
     */
    private static final ResourceLocation YAMATO_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/entity/entitybattleshipyamato.png");
    /**
     * The private constructor keeps the class from being instantiated. EventBusSubscriber
     * registers only its static methods, so no instance is ever needed.
     */
    private ClientModEvents() {
    }
    /**
     * Each call stores a supplier keyed by layer location. The game invokes those suppliers when
     * it builds its entity model set, not during this event. Every LAYER key passed to a
     * ShipRenderer or HimeSeat below has an entry here, and a renderer that bakes a key with no
     * entry fails with an unknown-layer error.
     */
    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The builder's name does not matter. Any static no-argument method returning a
        // LayerDefinition fits the supplier the event takes, which is why createBodyLayer and
        // createLayer sit side by side.
        event.registerLayerDefinition(SmallShipyardModel.LAYER, SmallShipyardModel::createBodyLayer);
        event.registerLayerDefinition(LargeShipyardModel.LAYER, LargeShipyardModel::createLayer);
        event.registerLayerDefinition(VortexModel.LAYER, VortexModel::createLayer);
        event.registerLayerDefinition(InazumaModel.LAYER, InazumaModel::createBodyLayer);
        event.registerLayerDefinition(HibikiModel.LAYER, HibikiModel::createBodyLayer);
        event.registerLayerDefinition(AkatsukiModel.LAYER, AkatsukiModel::createBodyLayer);
        event.registerLayerDefinition(CarrierKagaModel.LAYER, CarrierKagaModel::createBodyLayer);
        event.registerLayerDefinition(CarrierAkagiModel.LAYER, CarrierAkagiModel::createBodyLayer);
        // CAHime has one entity registration that uses this key; the paired ship types above and
        // below use their keys twice.
        event.registerLayerDefinition(CAHimeModel.LAYER, CAHimeModel::createBodyLayer);
        event.registerLayerDefinition(AtagoModel.LAYER, AtagoModel::createBodyLayer);
        event.registerLayerDefinition(TakaoModel.LAYER, TakaoModel::createBodyLayer);
        event.registerLayerDefinition(KongouModel.LAYER, KongouModel::createBodyLayer);
        event.registerLayerDefinition(HieiModel.LAYER, HieiModel::createBodyLayer);
        event.registerLayerDefinition(HarunaModel.LAYER, HarunaModel::createBodyLayer);
        event.registerLayerDefinition(KirishimaModel.LAYER, KirishimaModel::createBodyLayer);
        event.registerLayerDefinition(CarrierWoModel.LAYER, CarrierWoModel::createBodyLayer);
        event.registerLayerDefinition(IkazuchiModel.LAYER, IkazuchiModel::createBodyLayer);
        event.registerLayerDefinition(TenryuuModel.LAYER, TenryuuModel::createBodyLayer);
        event.registerLayerDefinition(TatsutaModel.LAYER, TatsutaModel::createBodyLayer);
        event.registerLayerDefinition(AbyssalDestroyerIModel.LAYER, AbyssalDestroyerIModel::createBodyLayer);
        event.registerLayerDefinition(AbyssalDestroyerRoModel.LAYER, AbyssalDestroyerRoModel::createBodyLayer);
        event.registerLayerDefinition(AbyssalDestroyerHaModel.LAYER, AbyssalDestroyerHaModel::createBodyLayer);
        event.registerLayerDefinition(AbyssalDestroyerNiModel.LAYER, AbyssalDestroyerNiModel::createBodyLayer);
        event.registerLayerDefinition(HeavyCruiserRiModel.LAYER, HeavyCruiserRiModel::createBodyLayer);
        event.registerLayerDefinition(HeavyCruiserNeModel.LAYER, HeavyCruiserNeModel::createBodyLayer);
        event.registerLayerDefinition(BattleshipRuModel.LAYER, BattleshipRuModel::createBodyLayer);
        event.registerLayerDefinition(BattleshipTaModel.LAYER, BattleshipTaModel::createBodyLayer);
        event.registerLayerDefinition(BattleshipReModel.LAYER, BattleshipReModel::createBodyLayer);
        event.registerLayerDefinition(TransportWaModel.LAYER, TransportWaModel::createBodyLayer);
        event.registerLayerDefinition(SubmarineKaModel.LAYER, SubmarineKaModel::createBodyLayer);
        event.registerLayerDefinition(SubmarineYoModel.LAYER, SubmarineYoModel::createBodyLayer);
        event.registerLayerDefinition(SubmarineSoModel.LAYER, SubmarineSoModel::createBodyLayer);
        event.registerLayerDefinition(CarrierHimeModel.LAYER, CarrierHimeModel::createBodyLayer);
        event.registerLayerDefinition(AirfieldHimeModel.LAYER, AirfieldHimeModel::createBodyLayer);
        event.registerLayerDefinition(BattleshipHimeModel.LAYER, BattleshipHimeModel::createBodyLayer);
        event.registerLayerDefinition(DestroyerHimeModel.LAYER, DestroyerHimeModel::createBodyLayer);
        event.registerLayerDefinition(HarbourHimeModel.LAYER, HarbourHimeModel::createBodyLayer);
        event.registerLayerDefinition(IsolatedHimeModel.LAYER, IsolatedHimeModel::createBodyLayer);
        event.registerLayerDefinition(MidwayHimeModel.LAYER, MidwayHimeModel::createBodyLayer);
        event.registerLayerDefinition(NorthernHimeModel.LAYER, NorthernHimeModel::createBodyLayer);
        event.registerLayerDefinition(FloatingFortModel.LAYER, FloatingFortModel::createBodyLayer);
        event.registerLayerDefinition(CarrierWDModel.LAYER, CarrierWDModel::createBodyLayer);
        event.registerLayerDefinition(ShimakazeModel.LAYER, ShimakazeModel::createBodyLayer);
        // Rensouhou and RensouhouS are separate keys. Only RensouhouS's key is passed to a
        // renderer here, through the generic ShipRenderer.
        event.registerLayerDefinition(RensouhouModel.LAYER, RensouhouModel::createBodyLayer);
        event.registerLayerDefinition(RensouhouSModel.LAYER, RensouhouSModel::createBodyLayer);
        event.registerLayerDefinition(NagatoModel.LAYER, NagatoModel::createBodyLayer);
        event.registerLayerDefinition(SubmarineU511Model.LAYER, SubmarineU511Model::createBodyLayer);
        event.registerLayerDefinition(SubmarineRo500Model.LAYER, SubmarineRo500Model::createBodyLayer);
        event.registerLayerDefinition(SubmarineHimeModel.LAYER, SubmarineHimeModel::createBodyLayer);
        event.registerLayerDefinition(SubmarineNewHimeModel.LAYER, SubmarineNewHimeModel::createBodyLayer);
        // Mount layers appear twice in this class: here, and in the HimeSeat of the hime with the
        // same suffix. Keep the two in step when renaming a key.
        event.registerLayerDefinition(MountSuHModel.LAYER, MountSuHModel::createBodyLayer);
        event.registerLayerDefinition(MountAfHModel.LAYER, MountAfHModel::createBodyLayer);
        event.registerLayerDefinition(MountBaHModel.LAYER, MountBaHModel::createBodyLayer);
        event.registerLayerDefinition(MountCaHModel.LAYER, MountCaHModel::createBodyLayer);
        event.registerLayerDefinition(MountCaWDModel.LAYER, MountCaWDModel::createBodyLayer);
        // The admiral desk keeps its LAYER and builder on its block entity renderer rather than on
        // a separate model class. The same renderer class is bound to the ADMIRAL_DESK block
        // entity type in registerRenderers.
        event.registerLayerDefinition(AdmiralDeskRenderer.LAYER, AdmiralDeskRenderer::createLayer);
        event.registerLayerDefinition(MountHbHModel.LAYER, MountHbHModel::createBodyLayer);
        event.registerLayerDefinition(MountIsHModel.LAYER, MountIsHModel::createBodyLayer);
        event.registerLayerDefinition(MountMiHModel.LAYER, MountMiHModel::createBodyLayer);
        // YAMATO and YAMATO_MOB both bake this one key.
        event.registerLayerDefinition(YamatoModel.LAYER, YamatoModel::createBodyLayer);
        event.registerLayerDefinition(LightShellModel.LAYER, LightShellModel::createBodyLayer);
        event.registerLayerDefinition(AbyssMissileModel.LAYER, AbyssMissileModel::createBodyLayer);
    }
    /**
     * Each provider is stored and later invoked with an EntityRendererProvider.Context whenever
     * the client creates its renderers, which includes resource reloads. A lambda here can
     * therefore run many times and should not keep state between calls. The get() calls resolve
     * deferred holders, which works because entity types are registered before this event fires.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ADMIRAL_DESK's block entity renderer is registered through the event, while the two
        // shipyard ones go through BlockEntityRenderers.register in clientSetup. In both routes
        // the provider is found by block entity type.
        event.registerBlockEntityRenderer(ModBlockEntities.ADMIRAL_DESK.get(), AdmiralDeskRenderer::new);
        // The four-argument ShipRenderer takes the context, texture, layer key and model
        // constructor. The plain and _MOB types below get identical renderers that share one
        // texture and one layer, so a visual change for one applies to both.
        event.registerEntityRenderer(ModEntities.INAZUMA.get(),
                context -> new ShipRenderer<>(context, INAZUMA_TEXTURE,
                        InazumaModel.LAYER, InazumaModel::new));
        event.registerEntityRenderer(ModEntities.INAZUMA_MOB.get(),
                context -> new ShipRenderer<>(context, INAZUMA_TEXTURE,
                        InazumaModel.LAYER, InazumaModel::new));
        event.registerEntityRenderer(ModEntities.HIBIKI.get(),
                context -> new ShipRenderer<>(context, HIBIKI_TEXTURE,
                        HibikiModel.LAYER, HibikiModel::new));
        event.registerEntityRenderer(ModEntities.HIBIKI_MOB.get(),
                context -> new ShipRenderer<>(context, HIBIKI_TEXTURE,
                        HibikiModel.LAYER, HibikiModel::new));
        event.registerEntityRenderer(ModEntities.AKATSUKI.get(),
                context -> new ShipRenderer<>(context, AKATSUKI_TEXTURE,
                        AkatsukiModel.LAYER, AkatsukiModel::new));
        event.registerEntityRenderer(ModEntities.AKATSUKI_MOB.get(),
                context -> new ShipRenderer<>(context, AKATSUKI_TEXTURE,
                        AkatsukiModel.LAYER, AkatsukiModel::new));
        event.registerEntityRenderer(ModEntities.IKAZUCHI.get(),
                context -> new ShipRenderer<>(context, IKAZUCHI_TEXTURE,
                        IkazuchiModel.LAYER, IkazuchiModel::new));
        event.registerEntityRenderer(ModEntities.IKAZUCHI_MOB.get(),
                context -> new ShipRenderer<>(context, IKAZUCHI_TEXTURE,
                        IkazuchiModel.LAYER, IkazuchiModel::new));
        event.registerEntityRenderer(ModEntities.TENRYUU.get(),
                context -> new ShipRenderer<>(context, TENRYUU_TEXTURE,
                        TenryuuModel.LAYER, TenryuuModel::new));
        event.registerEntityRenderer(ModEntities.TENRYUU_MOB.get(),
                context -> new ShipRenderer<>(context, TENRYUU_TEXTURE,
                        TenryuuModel.LAYER, TenryuuModel::new));
        event.registerEntityRenderer(ModEntities.TATSUTA.get(),
                context -> new ShipRenderer<>(context, TATSUTA_TEXTURE,
                        TatsutaModel.LAYER, TatsutaModel::new));
        event.registerEntityRenderer(ModEntities.TATSUTA_MOB.get(),
                context -> new ShipRenderer<>(context, TATSUTA_TEXTURE,
                        TatsutaModel.LAYER, TatsutaModel::new));
        event.registerEntityRenderer(ModEntities.ABYSSAL_DESTROYER_I.get(),
                AbyssalDestroyerIRenderer::new);
        // The fishing hook has its own renderer and takes no layer or texture from this class.
        event.registerEntityRenderer(ModEntities.SHIP_FISHING_HOOK.get(),
                ShipFishingHookRenderer::new);
        event.registerEntityRenderer(ModEntities.ABYSSAL_DESTROYER_RO.get(),
                context -> new ShipRenderer<>(context, DESTROYER_RO_TEXTURE,
                        AbyssalDestroyerRoModel.LAYER, AbyssalDestroyerRoModel::new));
        event.registerEntityRenderer(ModEntities.ABYSSAL_DESTROYER_HA.get(),
                context -> new ShipRenderer<>(context, DESTROYER_HA_TEXTURE,
                        AbyssalDestroyerHaModel.LAYER, AbyssalDestroyerHaModel::new));
        event.registerEntityRenderer(ModEntities.ABYSSAL_DESTROYER_NI.get(),
                context -> new ShipRenderer<>(context, DESTROYER_NI_TEXTURE,
                        AbyssalDestroyerNiModel.LAYER, AbyssalDestroyerNiModel::new));
        event.registerEntityRenderer(ModEntities.HEAVY_CRUISER_RI.get(),
                context -> new ShipRenderer<>(context, HEAVY_CRUISER_RI_TEXTURE,
                        HeavyCruiserRiModel.LAYER, HeavyCruiserRiModel::new));
        event.registerEntityRenderer(ModEntities.HEAVY_CRUISER_NE.get(),
                context -> new ShipRenderer<>(context, HEAVY_CRUISER_NE_TEXTURE,
                        HeavyCruiserNeModel.LAYER, HeavyCruiserNeModel::new));
        // LIGHT_SHELL and HEAVY_SHELL each get a dedicated renderer. TORPEDO, ANTI_AIR_SHELL,
        // DEPTH_CHARGE, CARRIER_AIRCRAFT and YAMATO_BEAM share CombatProjectileRenderer, whose
        // constructor reference has to compile against each of those entity types.
        event.registerEntityRenderer(ModEntities.LIGHT_SHELL.get(),
                LightShellRenderer::new);
        // The mapping is by entity type, so changing the renderer here affects only HEAVY_SHELL,
        // even though the renderer class is named after the missile.
        event.registerEntityRenderer(ModEntities.HEAVY_SHELL.get(),
                AbyssMissileRenderer::new);
        event.registerEntityRenderer(ModEntities.TORPEDO.get(),
                CombatProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.ANTI_AIR_SHELL.get(),
                CombatProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.DEPTH_CHARGE.get(),
                CombatProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.CARRIER_AIRCRAFT.get(),
                CombatProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.FLOATING_FORT.get(),
                FloatingFortRenderer::new);
        // RENSOUHOU and RENSOUHOU_MOB share one renderer class, while RENSOUHOU_S goes through the
        // generic ShipRenderer with its own texture and layer.
        event.registerEntityRenderer(ModEntities.RENSOUHOU.get(),
                RensouhouRenderer::new);
        event.registerEntityRenderer(ModEntities.RENSOUHOU_MOB.get(),
                RensouhouRenderer::new);
        event.registerEntityRenderer(ModEntities.RENSOUHOU_S.get(),
                context -> new ShipRenderer<>(context, RENSOUHOU_S_TEXTURE,
                        RensouhouSModel.LAYER, RensouhouSModel::new));
        event.registerEntityRenderer(ModEntities.YAMATO_BEAM.get(),
                CombatProjectileRenderer::new);
        // TATSUTA_BEAM gets a dedicated renderer instead of the shared CombatProjectileRenderer
        // used for YAMATO_BEAM.
        event.registerEntityRenderer(ModEntities.TATSUTA_BEAM.get(),
                TatsutaBeamRenderer::new);
        event.registerEntityRenderer(ModEntities.CARRIER_AKAGI.get(),
                context -> new ShipRenderer<>(context, CARRIER_AKAGI_TEXTURE,
                        CarrierAkagiModel.LAYER, CarrierAkagiModel::new));
        event.registerEntityRenderer(ModEntities.CARRIER_AKAGI_MOB.get(),
                context -> new ShipRenderer<>(context, CARRIER_AKAGI_TEXTURE,
                        CarrierAkagiModel.LAYER, CarrierAkagiModel::new));
        event.registerEntityRenderer(ModEntities.CA_HIME.get(),
                context -> new ShipRenderer<>(context, CA_HIME_TEXTURE,
                        CAHimeModel.LAYER, CAHimeModel::new));
        event.registerEntityRenderer(ModEntities.ATAGO.get(),
                context -> new ShipRenderer<>(context, ATAGO_TEXTURE,
                        AtagoModel.LAYER, AtagoModel::new));
        event.registerEntityRenderer(ModEntities.ATAGO_MOB.get(),
                context -> new ShipRenderer<>(context, ATAGO_TEXTURE,
                        AtagoModel.LAYER, AtagoModel::new));
        event.registerEntityRenderer(ModEntities.TAKAO.get(),
                context -> new ShipRenderer<>(context, TAKAO_TEXTURE,
                        TakaoModel.LAYER, TakaoModel::new));
        event.registerEntityRenderer(ModEntities.TAKAO_MOB.get(),
                context -> new ShipRenderer<>(context, TAKAO_TEXTURE,
                        TakaoModel.LAYER, TakaoModel::new));
        event.registerEntityRenderer(ModEntities.KONGOU.get(),
                context -> new ShipRenderer<>(context, KONGOU_TEXTURE,
                        KongouModel.LAYER, KongouModel::new));
        event.registerEntityRenderer(ModEntities.KONGOU_MOB.get(),
                context -> new ShipRenderer<>(context, KONGOU_TEXTURE,
                        KongouModel.LAYER, KongouModel::new));
        event.registerEntityRenderer(ModEntities.HIEI.get(),
                context -> new ShipRenderer<>(context, HIEI_TEXTURE,
                        HieiModel.LAYER, HieiModel::new));
        event.registerEntityRenderer(ModEntities.HIEI_MOB.get(),
                context -> new ShipRenderer<>(context, HIEI_TEXTURE,
                        HieiModel.LAYER, HieiModel::new));
        event.registerEntityRenderer(ModEntities.HARUNA.get(),
                context -> new ShipRenderer<>(context, HARUNA_TEXTURE,
                        HarunaModel.LAYER, HarunaModel::new));
        event.registerEntityRenderer(ModEntities.HARUNA_MOB.get(),
                context -> new ShipRenderer<>(context, HARUNA_TEXTURE,
                        HarunaModel.LAYER, HarunaModel::new));
        event.registerEntityRenderer(ModEntities.KIRISHIMA.get(),
                context -> new ShipRenderer<>(context, KIRISHIMA_TEXTURE,
                        KirishimaModel.LAYER, KirishimaModel::new));
        event.registerEntityRenderer(ModEntities.KIRISHIMA_MOB.get(),
                context -> new ShipRenderer<>(context, KIRISHIMA_TEXTURE,
                        KirishimaModel.LAYER, KirishimaModel::new));
        // NoopRenderer draws nothing, but each entity type the client can see still needs some
        // renderer registered. Without one, an entity of that type has no renderer to look up when
        // it appears on the client.
        event.registerEntityRenderer(ModEntities.BLACK_HOLE.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.CARRIER_KAGA.get(),
                context -> new ShipRenderer<>(context, CARRIER_KAGA_TEXTURE,
                        CarrierKagaModel.LAYER, CarrierKagaModel::new));
        event.registerEntityRenderer(ModEntities.CARRIER_KAGA_MOB.get(),
                context -> new ShipRenderer<>(context, CARRIER_KAGA_TEXTURE,
                        CarrierKagaModel.LAYER, CarrierKagaModel::new));
        // From CARRIER_WO through SUBMARINE_SO, each entity type has a single registration, with
        // no _MOB twin sharing its texture.
        event.registerEntityRenderer(ModEntities.CARRIER_WO.get(),
                context -> new ShipRenderer<>(context, CARRIER_WO_TEXTURE,
                        CarrierWoModel.LAYER, CarrierWoModel::new));
        event.registerEntityRenderer(ModEntities.BATTLESHIP_RU.get(),
                context -> new ShipRenderer<>(context, BATTLESHIP_RU_TEXTURE,
                        BattleshipRuModel.LAYER, BattleshipRuModel::new));
        event.registerEntityRenderer(ModEntities.BATTLESHIP_TA.get(),
                context -> new ShipRenderer<>(context, BATTLESHIP_TA_TEXTURE,
                        BattleshipTaModel.LAYER, BattleshipTaModel::new));
        event.registerEntityRenderer(ModEntities.BATTLESHIP_RE.get(),
                context -> new ShipRenderer<>(context, BATTLESHIP_RE_TEXTURE,
                        BattleshipReModel.LAYER, BattleshipReModel::new));
        event.registerEntityRenderer(ModEntities.TRANSPORT_WA.get(),
                context -> new ShipRenderer<>(context, TRANSPORT_WA_TEXTURE,
                        TransportWaModel.LAYER, TransportWaModel::new));
        event.registerEntityRenderer(ModEntities.SUBMARINE_KA.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_KA_TEXTURE,
                        SubmarineKaModel.LAYER, SubmarineKaModel::new));
        event.registerEntityRenderer(ModEntities.SUBMARINE_YO.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_YO_TEXTURE,
                        SubmarineYoModel.LAYER, SubmarineYoModel::new));
        event.registerEntityRenderer(ModEntities.SUBMARINE_SO.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_SO_TEXTURE,
                        SubmarineSoModel.LAYER, SubmarineSoModel::new));
        // The five-argument form adds a HimeSeat, made of the mount's layer key, model constructor
        // and texture, handed to the ShipRenderer next to the hime's own model. Eight himes get a
        // seat. The three parts of each seat must use the same Mount suffix, matching the mount
        // entity types registered further down.
        event.registerEntityRenderer(ModEntities.CARRIER_HIME.get(),
                context -> new ShipRenderer<>(context, CARRIER_HIME_TEXTURE,
                        CarrierHimeModel.LAYER, CarrierHimeModel::new,
                        new ShipRenderer.HimeSeat(MountCaHModel.LAYER, MountCaHModel::new,
                                CARRIER_HIME_MOUNT_TEXTURE)));
        event.registerEntityRenderer(ModEntities.AIRFIELD_HIME.get(),
                context -> new ShipRenderer<>(context, AIRFIELD_HIME_TEXTURE,
                        AirfieldHimeModel.LAYER, AirfieldHimeModel::new,
                        new ShipRenderer.HimeSeat(MountAfHModel.LAYER, MountAfHModel::new,
                                AIRFIELD_HIME_MOUNT_TEXTURE)));
        event.registerEntityRenderer(ModEntities.BATTLESHIP_HIME.get(),
                context -> new ShipRenderer<>(context, BATTLESHIP_HIME_TEXTURE,
                        BattleshipHimeModel.LAYER, BattleshipHimeModel::new,
                        new ShipRenderer.HimeSeat(MountBaHModel.LAYER, MountBaHModel::new,
                                BATTLESHIP_HIME_MOUNT_TEXTURE)));
        // DESTROYER_HIME, NORTHERN_HIME and SUBMARINE_NEW_HIME use the four-argument form, so no
        // seat is attached to them.
        event.registerEntityRenderer(ModEntities.DESTROYER_HIME.get(),
                context -> new ShipRenderer<>(context, DESTROYER_HIME_TEXTURE,
                        DestroyerHimeModel.LAYER, DestroyerHimeModel::new));
        event.registerEntityRenderer(ModEntities.HARBOUR_HIME.get(),
                context -> new ShipRenderer<>(context, HARBOUR_HIME_TEXTURE,
                        HarbourHimeModel.LAYER, HarbourHimeModel::new,
                        new ShipRenderer.HimeSeat(MountHbHModel.LAYER, MountHbHModel::new,
                                HARBOUR_HIME_MOUNT_TEXTURE)));
        event.registerEntityRenderer(ModEntities.ISOLATED_HIME.get(),
                context -> new ShipRenderer<>(context, ISOLATED_HIME_TEXTURE,
                        IsolatedHimeModel.LAYER, IsolatedHimeModel::new,
                        new ShipRenderer.HimeSeat(MountIsHModel.LAYER, MountIsHModel::new,
                                ISOLATED_HIME_MOUNT_TEXTURE)));
        event.registerEntityRenderer(ModEntities.MIDWAY_HIME.get(),
                context -> new ShipRenderer<>(context, MIDWAY_HIME_TEXTURE,
                        MidwayHimeModel.LAYER, MidwayHimeModel::new,
                        new ShipRenderer.HimeSeat(MountMiHModel.LAYER, MountMiHModel::new,
                                MIDWAY_HIME_MOUNT_TEXTURE)));
        event.registerEntityRenderer(ModEntities.NORTHERN_HIME.get(),
                context -> new ShipRenderer<>(context, NORTHERN_HIME_TEXTURE,
                        NorthernHimeModel.LAYER, NorthernHimeModel::new));
        // CARRIER_WD pairs with the CaWD mount, while CARRIER_HIME uses CaH. The two suffixes
        // differ by only a few letters, so check both when editing either seat.
        event.registerEntityRenderer(ModEntities.CARRIER_WD.get(),
                context -> new ShipRenderer<>(context, CARRIER_WD_TEXTURE,
                        CarrierWDModel.LAYER, CarrierWDModel::new,
                        new ShipRenderer.HimeSeat(MountCaWDModel.LAYER, MountCaWDModel::new,
                                CARRIER_WD_MOUNT_TEXTURE)));
        event.registerEntityRenderer(ModEntities.SHIMAKAZE.get(),
                context -> new ShipRenderer<>(context, SHIMAKAZE_TEXTURE,
                        ShimakazeModel.LAYER, ShimakazeModel::new));
        event.registerEntityRenderer(ModEntities.SHIMAKAZE_MOB.get(),
                context -> new ShipRenderer<>(context, SHIMAKAZE_TEXTURE,
                        ShimakazeModel.LAYER, ShimakazeModel::new));
        event.registerEntityRenderer(ModEntities.NAGATO.get(),
                context -> new ShipRenderer<>(context, NAGATO_TEXTURE,
                        NagatoModel.LAYER, NagatoModel::new));
        event.registerEntityRenderer(ModEntities.NAGATO_MOB.get(),
                context -> new ShipRenderer<>(context, NAGATO_TEXTURE,
                        NagatoModel.LAYER, NagatoModel::new));
        event.registerEntityRenderer(ModEntities.SUBMARINE_U511.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_U511_TEXTURE,
                        SubmarineU511Model.LAYER, SubmarineU511Model::new));
        event.registerEntityRenderer(ModEntities.SUBMARINE_U511_MOB.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_U511_TEXTURE,
                        SubmarineU511Model.LAYER, SubmarineU511Model::new));
        event.registerEntityRenderer(ModEntities.SUBMARINE_RO500.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_RO500_TEXTURE,
                        SubmarineRo500Model.LAYER, SubmarineRo500Model::new));
        event.registerEntityRenderer(ModEntities.SUBMARINE_RO500_MOB.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_RO500_TEXTURE,
                        SubmarineRo500Model.LAYER, SubmarineRo500Model::new));
        // SUBMARINE_HIME takes the SuH mount, which is the seat for the SUBMARINE_HIME_MOUNT type
        // below.
        event.registerEntityRenderer(ModEntities.SUBMARINE_HIME.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_HIME_TEXTURE,
                        SubmarineHimeModel.LAYER, SubmarineHimeModel::new,
                        new ShipRenderer.HimeSeat(MountSuHModel.LAYER, MountSuHModel::new,
                                SUBMARINE_HIME_MOUNT_TEXTURE)));
        // Each of the eight mount entity types gets NoopRenderer, so the mount entity itself draws
        // nothing. In this class the seat visuals are set only on the hime renderers above,
        // through HimeSeat.
        event.registerEntityRenderer(ModEntities.SUBMARINE_HIME_MOUNT.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.AIRFIELD_HIME_MOUNT.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.BATTLESHIP_HIME_MOUNT.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.CARRIER_HIME_MOUNT.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.CARRIER_WD_MOUNT.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.HARBOUR_HIME_MOUNT.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.ISOLATED_HIME_MOUNT.get(),
                NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.MIDWAY_HIME_MOUNT.get(),
                NoopRenderer::new);
        // Despite the similar name, this hime takes no HimeSeat, and no mount entity type
        // registered here corresponds to it.
        event.registerEntityRenderer(ModEntities.SUBMARINE_NEW_HIME.get(),
                context -> new ShipRenderer<>(context, SUBMARINE_NEW_HIME_TEXTURE,
                        SubmarineNewHimeModel.LAYER, SubmarineNewHimeModel::new));
        // YAMATO and YAMATO_MOB share the Yamato texture and layer, like the other paired
        // registrations.
        event.registerEntityRenderer(ModEntities.YAMATO.get(),
                context -> new ShipRenderer<>(context, YAMATO_TEXTURE,
                        YamatoModel.LAYER, YamatoModel::new));
        event.registerEntityRenderer(ModEntities.YAMATO_MOB.get(),
                context -> new ShipRenderer<>(context, YAMATO_TEXTURE,
                        YamatoModel.LAYER, YamatoModel::new));
    }
    /**
     * A screen constructor runs on the client each time the server opens a menu of the matching
     * type; a menu type with no entry has no screen to show. The explicit type witness ties each
     * MenuType to its screen class, so the lambda's menu argument is already the concrete menu
     * subclass.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each lambda passes the menu, player inventory and title straight to the screen
        // constructor, so a plain constructor reference with the same three parameters would do
        // the same.
        event.<SmallShipyardMenu, SmallShipyardScreen>register(ModMenus.SMALL_SHIPYARD.get(),
                (menu, playerInventory, title) ->
                        new SmallShipyardScreen(menu, playerInventory, title));
        event.<LargeShipyardMenu, LargeShipyardScreen>register(ModMenus.LARGE_SHIPYARD.get(),
                (menu, playerInventory, title) ->
                        new LargeShipyardScreen(menu, playerInventory, title));
        event.<ShipEquipmentMenu, ShipEquipmentScreen>register(ModMenus.SHIP_EQUIPMENT.get(),
                (menu, playerInventory, title) ->
                        new ShipEquipmentScreen(menu, playerInventory, title));
        event.<FleetCommandMenu, FleetCommandScreen>register(ModMenus.FLEET_COMMAND.get(),
                (menu, playerInventory, title) ->
                        new FleetCommandScreen(menu, playerInventory, title));
        event.<CraneMenu, CraneScreen>register(ModMenus.CRANE.get(),
                (menu, playerInventory, title) ->
                        new CraneScreen(menu, playerInventory, title));
        event.<VolcanoCoreMenu, VolcanoCoreScreen>register(ModMenus.VOLCANO_CORE.get(),
                (menu, playerInventory, title) ->
                        new VolcanoCoreScreen(menu, playerInventory, title));
        // The admiral desk has three client hooks in this class: this screen, the block entity
        // renderer, and the item renderer in registerClientExtensions.
        event.<AdmiralDeskMenu, AdmiralDeskScreen>register(ModMenus.ADMIRAL_DESK.get(),
                (menu, playerInventory, title) ->
                        new AdmiralDeskScreen(menu, playerInventory, title));
        event.<RecipePaperMenu, RecipePaperScreen>register(ModMenus.RECIPE_PAPER.get(),
                (menu, playerInventory, title) ->
                        new RecipePaperScreen(menu, playerInventory, title));

    }
    /**
     * Runs once per event firing. The item renderer is built outside the anonymous class, so a
     * single instance backs the item's extension.
     */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The local is effectively final, which is what lets the anonymous class below capture it.
        AdmiralDeskItemRenderer renderer = AdmiralDeskItemRenderer.create();
        event.registerItem(new IClientItemExtensions() {
            // The game asks for this renderer only when the item's baked model is marked as a
            // built-in entity model, so the admiral desk item model in the resources must declare
            // that for this renderer to be used.
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Returning the captured instance means every admiral desk stack is drawn by the
                // same renderer and shares any state it keeps.
                return renderer;
            }
        }, ModItems.ADMIRAL_DESK.get());
    }
    /**
     * FMLClientSetupEvent handlers may run in parallel with other mods' setup, so the vanilla
     * registries here are changed only inside enqueueWork, which runs the task on the main thread
     * after that phase. In the pointer staff property, dividing by the float 3F keeps the
     * fraction: icon 1 gives about 0.3333 and icon 2 about 0.6667. Each lands just above the 0.333
     * or 0.666 threshold, so float rounding never drops an icon to the previous override.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // orElseThrow would throw inside the queued task if no container had the id "shincolle".
        // The subscriber is bound to that mod id, so the container exists whenever this runs. The
        // factory ignores its container argument and passes only the parent screen to
        // ShinColleConfigScreen.
        event.enqueueWork(() -> {
            // Register the config screen on our own mod container, looked up via ModList.
            ModList.get().getModContainerById("shincolle")
                    .orElseThrow()
                    .registerExtensionPoint(
                            IConfigScreenFactory.class,
                            (container, parent) -> new ShinColleConfigScreen(parent));
            // The cutout type discards texels whose alpha falls below a threshold instead of
            // blending them, so the see-through parts of the abyssal frame render as gaps. Without
            // this line the block stays on the default solid layer. The vanilla classes here are
            // fully qualified inline rather than imported.
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(
                    com.brirera.shincolle.init.ModBlocks.ABYSSAL_FRAME.get(),
                    net.minecraft.client.renderer.RenderType.cutout());
            // The shipyard block entity renderers go straight into the vanilla
            // BlockEntityRenderers registry, unlike ADMIRAL_DESK, which goes through the renderer
            // event; each provider is keyed by its block entity type.
            net.minecraft.client.renderer.blockentity.BlockEntityRenderers.register(
                    ModBlockEntities.SMALL_SHIPYARD.get(), SmallShipyardRenderer::new);
            net.minecraft.client.renderer.blockentity.BlockEntityRenderers.register(
                    ModBlockEntities.LARGE_SHIPYARD.get(), LargeShipyardRenderer::new);
            // The key "shincolle:pointer_mode" must match the predicate name in the pointer
            // staff's item model overrides. Vanilla picks the last override whose threshold is at
            // or below the returned float. For example, with overrides at 0 and 1, a return of 1
            // selects the second and a return of 0.5 selects the first. The value is clamped to
            // 0..1, so the icon (0..3) is read in thirds: overrides at 0, 0.333, 0.666 and 1.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    ModItems.POINTER_STAFF.get(),
                    ResourceLocation.fromNamespaceAndPath("shincolle", "pointer_mode"),
                    (stack, level, entity, seed) -> PointerStaffItem.icon(stack) / 3F);
        });
    }

}

/*
 * Client entry point that wires every client-side feature in one pass: it installs a
 * registry-access supplier for NBT reads, runs each feature's init, registers the transport
 * plane's model layer and renderer, and then sets up networking. Outgoing packets go through the
 * sender given to ClientNetworkBridge. Incoming packets on each of the four legacy channels reach
 * a Fabric global receiver, which passes the wrapper and the buffer to ClientNetworkBridge.
 * Handlers are attached to the wrappers before the receivers are registered, and menu screens and
 * client events are set up last.
 */
package com.brirera.shincolle.client;

import com.brirera.shincolle.client.bbmodel.BBModels;
import com.brirera.shincolle.client.gui.ClientGuiFactory;
import com.brirera.shincolle.client.legacy.LegacyGuiEntityRenderer;
import com.brirera.shincolle.client.legacy.LegacyParticles;
import com.brirera.shincolle.client.model.ModelTransportPlane;
import com.brirera.shincolle.client.render.RenderTransportPlane;
import com.brirera.shincolle.client.render.item.RenderTileEntityItem;
import com.brirera.shincolle.compat.LegacyContainer;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.compat.net.ClientNetworkBridge;
import com.brirera.shincolle.compat.net.ClientPlayNetworking;
import com.brirera.shincolle.compat.net.SimpleNetworkWrapper;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.handler.ClientEventHandler;
import com.brirera.shincolle.handler.GuiHandler;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.network.S2CEntitySync;
import com.brirera.shincolle.network.S2CGUIPackets;
import com.brirera.shincolle.network.S2CReactPackets;
import com.brirera.shincolle.network.S2CSpawnParticle;
import com.brirera.shincolle.proxy.ClientProxy;
import com.brirera.shincolle.proxy.CommonProxy;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;

/**
 * 客户端入口. Fabric: {@link ClientModInitializer}.
 */
public class ShinColleClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // NBT 读取所需的 RegistryAccess: 有 level 用 level, 否则用网络连接的, 都没有则为 null
        LegacyNbt.clientRegistries = () -> {
            // The lambda runs on each use rather than once here, so it always reflects the world
            // or connection that is current when the NBT is read.
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) return mc.level.registryAccess();
            return mc.getConnection() != null ? mc.getConnection().registryAccess() : null;
        };
        LegacyParticles.init();
        LegacyGuiEntityRenderer.register();
        MetaItemProperty.register();
        ClientProxy.initHooks();
        CommanderPanelClient.init();
        NpcDialogClient.init();
        TalkClient.init();
        MachineClient.init();
        WaypointClient.init();
        RadarClient.init();
        NoticeClient.init();
        BondClient.init();
        TransportClient.init();
        FilmClient.init();
        PlaneEngineClient.init();
        // The layer is registered with its factory next to the renderer that is built against
        // RenderTransportPlane.LAYER.
        ModelLayerRegistry.registerModelLayer(
                RenderTransportPlane.LAYER,
                ModelTransportPlane::createBodyLayer);
        EntityRendererRegistry.register(
                ModEntity.type(EntityTransportPlane.class),
                RenderTransportPlane::new);
        BBModels.init();
        TransporterClient.init(); // Transporter GUI 数据同步
        // 客户端包发送桥
        ClientNetworkBridge.setSender(ClientPlayNetworking::send);
        // 客户端收包处理器
        CommonProxy.channelE.attachHandler(S2CEntitySync.class, new S2CEntitySync.Handler());
        // Each channel gets the handler for its own packet class, and each is attached before
        // registerReceiver below binds that same wrapper.
        CommonProxy.channelP.attachHandler(S2CSpawnParticle.class, new S2CSpawnParticle.Handler());
        CommonProxy.channelG.attachHandler(S2CGUIPackets.class, new S2CGUIPackets.Handler());
        CommonProxy.channelI.attachHandler(S2CReactPackets.class, new S2CReactPackets.Handler());
        // 把 legacy SimpleNetworkWrapper channel 绑到 Fabric channel
        registerReceiver(CommonProxy.channelE);
        registerReceiver(CommonProxy.channelP);
        registerReceiver(CommonProxy.channelG);
        registerReceiver(CommonProxy.channelI);
        // 实体渲染器注册
        ClientProxy.registerRender();
        // 物品渲染器
        RenderTileEntityItem.register();
        // 菜单屏幕工厂
        registerScreens();
        // Event hooks come after the renderers, item renderers and screen factory have all been
        // registered.
        ClientEventHandler.init();      // 客户端事件
    }

    // 为旧 SimpleNetworkWrapper 的 channel 注册 Fabric 客户端全局收包
    private static void registerReceiver(SimpleNetworkWrapper wrapper) {
        // The lambda captures the wrapper, so the bridge is told which legacy channel a buffer
        // arrived on; one receiver shape serves all four channels.
        ClientPlayNetworking.registerGlobalReceiver(wrapper.getChannel(),
                (client, handler, buf, sender) -> ClientNetworkBridge.handleClientPacket(wrapper, buf, client));
    }

    // 注册 legacy 菜单的屏幕构造器 (由 ClientGuiFactory 创建界面)
    private static void registerScreens() {
        // Any menu opened under LEGACY_MENU must be a LegacyContainer, because the constructor
        // casts it before handing it to ClientGuiFactory.
        MenuScreens.ScreenConstructor ctor =
                (menu, inv, title) -> ClientGuiFactory.create(
                        (LegacyContainer) menu, inv, title);
        MenuScreens.register(GuiHandler.LEGACY_MENU, ctor);
    }
}

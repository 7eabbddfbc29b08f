// Stand-in for the game's dedicated server start (the host example): loads the mod as both loaders would,
// then runs one server ticking 20 times a second and reads console commands from standard input ("stop" ends).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // Unlike the game's server start, which reads named options, only --client and the first
        // bare argument (the game folder, run if none) are used here, and other flags are ignored.
        boolean client = List.of(args).contains("--client");
        Path gameDir = Path.of(List.of(args).stream().filter(a -> !a.startsWith("--")).findFirst().orElse("run"));
        MinecraftServer server = start(gameDir, client);
        Thread ticker = new Thread(server::runServer, "Server thread");
        ticker.start();
        System.out.println("Done! Type \"stop\" to end.");
        // The console is read beside the server, so the program also ends when the server stops from inside the game.
        Thread console = new Thread(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; server.isRunning() && (line = reader.readLine()) != null; ) server.handleConsoleInput(line.trim());
            } catch (IOException ignored) {
                // the console closed: the server stops as at its end
            }
            server.halt(false);
        }, "Server console");
        console.setDaemon(true);
        console.start();
        ticker.join();
    }

    /** Loads the mod from the classpath into a new server whose files live under gameDir. */
    public static MinecraftServer start(Path gameDir, boolean client) throws Exception {
        // No eula.txt or server.properties is read in this stub, unlike the game's dedicated
        // server.
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                ModContainer container = new ModContainer(mod.value(), modBus);
                ModList.get().add(container);
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            }
        }
        for (Class<?> type : classes) subscribe(type, modBus, client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        postRegistration(modBus, client);
        // The game tests as the test server receives them: @GameTestHolder classes, then the mods' own registrations.
        net.neoforged.neoforge.event.RegisterGameTestsEvent gameTests = new net.neoforged.neoforge.event.RegisterGameTestsEvent();
        for (Class<?> type : classes) if (type.isAnnotationPresent(net.neoforged.neoforge.gametest.GameTestHolder.class)) gameTests.register(type);
        modBus.post(gameTests);
        MinecraftServer server = new MinecraftServer();
        modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA, server.getPackRepository()::addPackFinder));
        server.getPackRepository().reload();
        net.minecraft.tags.TagLoader.bindAll(server.registryAccess(), server.getPackRepository());
        for (String entry : fabricEntryPoints("main")) {
            ((ModInitializer) Class.forName(entry).getConstructor().newInstance()).onInitialize();
        }
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) level.getRecipeManager().replaceRecipes(ReloadableServerRegistries.recipes());
        net.minecraft.resources.RegistryDataLoader.loadWorldgen(server.registryAccess());
        java.nio.file.Files.createDirectories(server.getWorldPath()); // the world folder exists before the server starts
        net.fabricmc.fabric.impl.FabricHost.start(server);
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) level.loadEntities();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (client) {
            new net.minecraft.client.Minecraft(server, modBus);
            for (String entry : fabricEntryPoints("client")) {
                ((net.fabricmc.api.ClientModInitializer) Class.forName(entry).getConstructor().newInstance()).onInitializeClient();
            }
            net.minecraft.client.Minecraft.getInstance().reloadResourcePacks();
        }
        return server;
    }

    /** Registers an @EventBusSubscriber class's static listeners: mod-bus events (or bus = MOD) on the mod bus, the rest on the game bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> type, IEventBus modBus, Dist dist) {
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (subscriber == null || !List.of(subscriber.value()).contains(dist)) return;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> event = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD || IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class) event, (Consumer<Event>) e -> {
                try {
                    method.invoke(null, e);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(method.toString(), exception.getCause() == null ? exception : exception.getCause());
                }
            });
        }
    }

    /** What the loader posts on the mod bus before the server starts: each registry's register event (items after the rest), then setup. */
    private static void postRegistration(IEventBus modBus, boolean client) {
        List<Registry<?>> order = new ArrayList<>();
        NeoForgeRegistries.ATTACHMENT_TYPES.key(); // NeoForge's own registries join the list
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) if (registry != BuiltInRegistries.ITEM && registry != BuiltInRegistries.CREATIVE_MODE_TAB) order.add(registry);
        order.add(BuiltInRegistries.ITEM);
        order.add(BuiltInRegistries.CREATIVE_MODE_TAB);
        for (Registry<?> registry : order) modBus.post(new RegisterEvent(registry.key(), registry));
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        // NeoForge's own providers first: vanilla chests expose their slots to automation, furnaces those of the face.
        capabilities.registerBlock(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, (level, pos, state, blockEntity, side) ->
                blockEntity instanceof net.minecraft.world.WorldlyContainer sided && side != null ? new net.neoforged.neoforge.items.wrapper.SidedInvWrapper(sided, side)
                : blockEntity instanceof net.minecraft.world.Container container ? new net.neoforged.neoforge.items.wrapper.InvWrapper(container) : null,
                net.minecraft.world.level.block.Blocks.CHEST, net.minecraft.world.level.block.Blocks.TRAPPED_CHEST, net.minecraft.world.level.block.Blocks.FURNACE);
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterTicketControllersEvent(new HashSet<>()));
        modBus.post(new FMLCommonSetupEvent());
        if (client) modBus.post(new FMLClientSetupEvent());
    }

    private static List<String> fabricEntryPoints(String kind) throws IOException {
        List<String> entries = new ArrayList<>();
        // Only the first fabric.mod.json on the class path is read here, while Fabric reads the
        // file of every mod.
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) return entries;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Each entry is read as a plain string in this stub, unlike Fabric, where an entry
            // point may also be an object with a value and an adapter.
            json.getAsJsonObject("entrypoints").getAsJsonArray(kind).forEach(e -> entries.add(e.getAsString()));
        }
        return entries;
    }

    /** Every class of each classpath root that holds a neoforge.mods.toml, loaded without initialising. */
    private static List<Class<?>> modClasses() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = Main.class.getClassLoader();
        for (URL url : java.util.Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = url.toURI();
            FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
            Path root = (jar == null ? Path.of(uri) : jar.getPath("/META-INF/neoforge.mods.toml")).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                }
            } finally {
                if (jar != null) jar.close();
            }
        }
        return classes;
    }
}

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.fabricmc.api.ModInitializer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        Path gameDir = Path.of(List.of(args).stream().filter(a -> !a.startsWith("--")).findFirst().orElse("run"));
        MinecraftServer server = start(gameDir, client);
        Thread ticker = new Thread(server::runServer, "Server thread");
        ticker.start();
        System.out.println("Done! Type \"stop\" to end.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = console.readLine()) != null) server.handleConsoleInput(line.trim());
        server.halt(false);
        ticker.join();
    }

    /** Loads the mod from the classpath into a new server whose files live under gameDir. */
    public static MinecraftServer start(Path gameDir, boolean client) throws Exception {
        FMLPaths.setGameDir(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(mod.value(), modBus));
            }
        }
        MinecraftServer server = new MinecraftServer();
        for (String entry : fabricEntryPoints("main")) {
            ((ModInitializer) Class.forName(entry).getConstructor().newInstance()).onInitialize();
        }
        return server;
    }

    private static List<String> fabricEntryPoints(String kind) throws IOException {
        List<String> entries = new ArrayList<>();
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) return entries;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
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

package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.npc.NpcDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The conversation window: a name, lines, and a row of choices sent to the client,
 *  with the answer handled on the server. */
public final class Talk {

    /**
     * Channel for window contents sent to the client. CHOICE carries the answer back.
     */
    public static final Identifier DATA = Identifier.fromNamespaceAndPath("shincolle", "talk_data");
    public static final Identifier CHOICE = Identifier.fromNamespaceAndPath("shincolle", "talk_choice");
    public static final String CLOSE = "close";

    /** Stamped per window, so a close meant for an older window does not shut a newer one. */
    private static int serial;

    public record Choice(String id, Component label, Component hint) {}

    /** What was opened, kept so the answer can be honoured. A choice is accepted only if the
     *  window actually carried it: the id arrives from the client. */
    private record Open(int npc, List<String> ids, BiConsumer<ServerPlayer, String> then, long at, int serial) {}

    private static final Map<UUID, Open> OPEN = new HashMap<>();

    private Talk() {}

    public static void init() {
        ServerPlayNetworking.registerGlobalReceiver(CHOICE, (server, player, handler, buf, sender) -> {
            // Reads at most 64 characters. A longer id fails while the packet is decoded and never
            // reaches choose.
            String id = buf.readUtf(64);
            // Receivers run off the server thread. OPEN is a plain HashMap, so every read and
            // write of it must happen on the server thread.
            server.execute(() -> choose(player, id));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Drops the pending window so a stale answer cannot arrive for a player who left.
            OPEN.remove(handler.player.getUUID());
            ChatPolicy.forget(handler.player.getUUID());
        });
    }

    public static Choice choice(String id, String key, Object... args) {
        // The hint always uses the label key with ".tip" appended, and gets no arguments.
        return new Choice(id, Component.translatable(key, args), Component.translatable(key + ".tip"));
    }

    /** Open the window and remember what may be done with it. {@code who} may be null; by default
     *  the entity is held still while the window is open. */
    public static void open(ServerPlayer p, Entity who, Component name, List<Component> lines,
                            List<Choice> choices, BiConsumer<ServerPlayer, String> then) {
        open(p, who, name, lines, choices, then, true);
    }

    public static void open(ServerPlayer p, Entity who, Component name, List<Component> lines,
                            List<Choice> choices, BiConsumer<ServerPlayer, String> then, boolean hold) {
        open(p, who, name, lines, choices, then, hold, null);
    }

    /** {@code visual}, when given, is sent along for the client to draw. */
    public static void open(ServerPlayer p, Entity who, Component name, List<Component> lines,
                            List<Choice> choices, BiConsumer<ServerPlayer, String> then, boolean hold,
                            CompoundTag visual) {
        List<String> ids = new ArrayList<>();
        CompoundTag t = new CompoundTag();
        t.putString("Name", StoryHelper.json(name));
        // 0 stands for "no entity" here and in Open.npc.
        t.putInt("Npc", who == null ? 0 : who.getId());
        ListTag ls = new ListTag();
        for (Component c : lines) ls.add(StringTag.valueOf(StoryHelper.json(c)));
        t.put("Lines", ls);
        ListTag cs = new ListTag();
        for (Choice c : choices) {
            CompoundTag o = new CompoundTag();
            o.putString("Id", c.id());
            o.putString("Label", StoryHelper.json(c.label()));
            // choice() always sets a hint, but a Choice built directly may carry null.
            if (c.hint() != null) o.putString("Hint", StoryHelper.json(c.hint()));
            cs.add(o); ids.add(c.id());
        }
        t.put("Choices", cs);
        if (visual != null) t.put("Visual", visual);
        // The counter is shared by all players. It only needs to differ between consecutive
        // windows of one player.
        int n = ++serial;
        t.putInt("Serial", n);
        // An entity id is kept only when it is actually held, so choose releases only what holdFor
        // caught. A new window replaces any earlier entry for the same player.
        OPEN.put(p.getUUID(), new Open(who != null && hold ? who.getId() : 0, ids, then,
            System.currentTimeMillis(), n));
        if (who != null && hold) NpcDialog.holdFor(p, who);
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(t);
        ServerPlayNetworking.send(p, DATA, buf);
    }

    private static void choose(ServerPlayer p, String id) {
        // A plain "close" with no serial still closes whatever window is open.
        if (id.startsWith(CLOSE + "#")) {               // a serial-stamped close only answers
            var  cur = OPEN.get(p.getUUID());            // the window it was stamped for
            if (cur == null || !id.equals(CLOSE + "#" + cur.serial())) return;
            id = CLOSE;
        }
        // The entry is removed and the entity released before the id is checked. So even an
        // unoffered id ends the window, but its callback is not run.
        Open o = OPEN.remove(p.getUUID());
        if (o == null) return;                       // no window was open
        if (o.npc() != 0) NpcDialog.let(p.level().getEntity(o.npc()));
        // CLOSE is accepted even though no window lists it, and the callback receives "close".
        if (!CLOSE.equals(id) && !o.ids().contains(id)) return;  // a choice that was never offered
        if (o.then() != null) o.then().accept(p, id);
    }

    /** Hand a choice in directly from the server. */
    public static void chooseNow(ServerPlayer p, String id) { choose(p, id); }

    /** Whether a window is open and has not gone unanswered for two minutes. */
    public static boolean busy(ServerPlayer p) {
        Open o = OPEN.get(p.getUUID());
        // 120_000 ms is two minutes of wall-clock time. An expired window still stays in OPEN and
        // still accepts its choices.
        return o != null && System.currentTimeMillis() - o.at() < 120_000L;
    }

    /** The choice ids the open window still accepts. */
    public static List<String> choices(ServerPlayer p) {
        Open o = OPEN.get(p.getUUID());
        // Returns a copy, so callers cannot change which ids the window accepts.
        return o == null ? List.of() : List.copyOf(o.ids());
    }
}

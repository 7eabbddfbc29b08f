/*
 * Decides, for each message a player is about to receive, whether it goes to the chat log, the
 * action bar or nowhere. noticed stores the text of recent notice titles and lines per player
 * UUID. route passes anything that is not one of the mod's own translatable messages straight to
 * chat. It drops messages that echo a notice from the last six seconds or repeat text from the
 * last thirty. Gray and yellow messages go to the bar, and full chat is capped at three lines per
 * eight seconds. All methods are synchronized because the two static maps are shared across calls;
 * forget clears a player's entries.
 */
package com.brirera.shincolle.story;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

/**
 * Decides, per admiral and per message, whether it goes to the chat log
 * (full weight), the action bar (a glance), or is dropped (seen too
 * recently, or the air is full).
 */
public final class ChatPolicy {
    public static final int CHAT = 0;
    public static final int BAR = 1;
    public static final int DROP = 2;

    /**
     * Wall-clock milliseconds: SAME is how long identical text stays suppressed, and NOTICED is
     * how long a notice suppresses chat that echoes it.
     */
    private static final long SAME = 30_000;
    private static final long NOTICED = 6_000;
    private static final int BURST = 3;
    private static final long BURST_MS = 8_000;
    /**
     * chat records whether the entry went to the chat log, so only those entries count toward the
     * burst limit.
     */
    private record Said(String text, long at, boolean chat) {}
    private static final Map<UUID, Deque<Said>> SAID = new HashMap<>();
    private static final Map<UUID, Deque<Said>> NOTICES = new HashMap<>();

    private ChatPolicy() {}

    /** Records a shown notice so the chat does not repeat it. */
    public static synchronized void noticed(ServerPlayer p, Component title, Component line) {
        Deque<Said> d = NOTICES.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        d.addLast(new Said(title.getString(), now, false));
        d.addLast(new Said(line.getString(), now, false));
        // Keeps the newest eight entries, which is the last four title and line pairs; their age
        // is checked later in route.
        while (d.size() > 8) {
            d.removeFirst();
        }
    }

    private static boolean ours(Component c) {
        if (!(c.getContents() instanceof TranslatableContents t)) return false;
        String k = t.getKey();
        // Command and check replies carry the mod's key too, but they always go to chat
        // unfiltered.
        return k.contains("shincolle")
                && !k.contains("command") && !k.contains(".cmd") && !k.contains(".check");
    }

    private static boolean minor(Component c) {
        TextColor col = c.getStyle().getColor();
        if (col == null) return false;
        for (ChatFormatting f : new ChatFormatting[]{
                ChatFormatting.YELLOW, ChatFormatting.GRAY, ChatFormatting.DARK_GRAY}) {
            if (col.equals(TextColor.fromLegacyFormat(f))) return true;
        }
        return false;
    }

    public static synchronized int route(ServerPlayer p, Component c) {
        if (!ours(c)) return CHAT;
        long now = System.currentTimeMillis();
        String text = c.getString();
        Deque<Said> n = NOTICES.get(p.getUUID());
        if (n != null) {
            for (Said s : n) {
                // Empty notice texts are skipped because String.contains("") is true and would
                // drop everything.
                if (now - s.at() < NOTICED && !s.text().isEmpty()
                        && (text.equals(s.text()) || text.contains(s.text()))) return DROP;
            }
        }
        Deque<Said> d = SAID.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
        while (!d.isEmpty() && now - d.peekFirst().at() > SAME) d.removeFirst();
        for (Said s : d) {
            if (s.text().equals(text)) return DROP;
        }
        if (minor(c)) {
            d.addLast(new Said(text, now, false));
            return BAR;
        }
        // Example: chat entries at 0, 1 and 2 s give a message at 3 s a count of 3, so it goes to
        // the bar. At 8.5 s the 0 s entry no longer counts, the count is 2, and the message goes
        // to chat again.
        int recent = 0;
        for (Said s : d) {
            if (s.chat() && now - s.at() < BURST_MS) recent++;
        }
        // Bar-routed messages are still recorded, so they also block repeats for SAME, but with
        // chat false they never add to the burst count.
        d.addLast(new Said(text, now, recent < BURST));
        return recent < BURST ? CHAT : BAR;
    }

    public static synchronized void forget(UUID who) {
        SAID.remove(who);
        NOTICES.remove(who);
    }
}

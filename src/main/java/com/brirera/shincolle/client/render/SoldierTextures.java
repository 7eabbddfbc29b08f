/*
 * Builds a soldier skin for each packed look and caches it as a dynamic texture. get reduces the
 * look to an appearance key and returns the cached texture for it, or on a miss reads the template
 * images and calls build. build either copies a pre-painted original or recolours a template pixel
 * by pixel through a mask, where the red byte picks a colour channel and the green byte picks a
 * shade on a three-stop ramp. drawFaces then paints eyes, brows, glasses and mouth into fixed
 * face-layer boxes and copies them into their duplicates, and abyssal marks go on last. Template
 * images, original images and the failure flag are static state shared by every call.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.utility.LogHelper;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Builds a soldier texture from its look by recolouring a template through a channel mask,
 * then painting the face layer on top.
 */
@Environment(EnvType.CLIENT)
public final class SoldierTextures
{
    /**
     * Female template; its colours appear only where the mask names no known channel.
     */
    private static final Identifier BASE = LegacyRL.of("shincolle:textures/entity/soldier/soldier_base.png");
    private static final Identifier MASK = LegacyRL.of("shincolle:textures/entity/soldier/soldier_mask.png");

    // male template + channel mask
    private static final Identifier MALE_BASE = LegacyRL.of("shincolle:textures/entity/soldier/male_base.png");
    /**
     * Both male images are read on the first miss along with the female pair, so a missing male
     * image makes every look fail, not only male ones.
     */
    private static final Identifier MALE_MASK = LegacyRL.of("shincolle:textures/entity/soldier/male_mask.png");

    // mask channel ids
    private static final int HAIR = 1, SKIN = 2, LEG_SKIN = 3, SHIRT = 4, TRIM = 5, SOCK = 6, ACCENT = 7, SHOE = 8, EMBLEM = 10;

    /**
     * Fixed role clothing ramps, ordered shadow, base, highlight as ramp expects.
     */
    private static final int[][] LAB_WHITE = {{196, 202, 212}, {234, 238, 244}, {255, 255, 255}};
    private static final int[][] LAB_TEAL = {{20, 110, 120}, {40, 170, 180}, {110, 225, 230}};
    private static final int[][] LAB_GREY = {{40, 42, 50}, {66, 68, 78}, {100, 102, 114}};
    private static final int[][] LEADER_GOLD = {{150, 104, 30}, {222, 176, 64}, {255, 236, 150}};
    private static final int[][] WORK_YELLOW = {{176, 122, 16}, {236, 182, 36}, {255, 226, 112}};
    private static final int[][] WORK_ORANGE = {{170, 70, 12}, {232, 118, 28}, {255, 176, 92}};
    private static final int[][] WORK_DENIM = {{38, 48, 70}, {60, 76, 108}, {96, 112, 146}};

    // emblem ramps per faction: abyssal crimson, kanmusu gold
    private static final int[][][] EMBLEMS = {
        {{110, 10, 24}, {190, 24, 40}, {255, 90, 90}},
        {{150, 104, 30}, {222, 176, 64}, {255, 236, 150}},
    };

    /**
     * Loaded on first use and kept for the life of the class; build only reads from them and
     * writes into a fresh image.
     */
    private static NativeImage base, mask;
    private static NativeImage maleBase, maleMask;

    /**
     * Set by any exception in get; once true, get returns null for every look and never retries.
     */
    private static boolean failed;

    // bounded LRU; evicted textures are released from the texture manager
    private static final int MAX_CACHED = 192;
    /**
     * Access-ordered map: each get moves its entry to the tail, so the head is the least recently
     * requested look.
     */
    private static final Map<Long, Identifier> CACHE = new LinkedHashMap<Long, Identifier>(64, 0.75F, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Identifier> eldest)
        {
            // Checked by put after inserting; with 192 entries held, the 193rd distinct key evicts
            // the head.
            if (size() > MAX_CACHED)
            {
                // A later request for an evicted look misses and rebuilds it under the same
                // identifier.
                Minecraft.getInstance().getTextureManager().release(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    /**
     * Sixteen hair ramps indexed by the look's hair colour; stop 0 of the chosen ramp also colours
     * the brows.
     */
    private static final int[][][] HAIR_COLORS = {
        { { 22, 22, 30 }, { 45, 45, 58 }, { 84, 84, 102 } },
        { { 40, 26, 20 }, { 70, 46, 34 }, { 112, 78, 60 } },
        { { 70, 42, 26 }, { 115, 72, 44 }, { 162, 114, 76 } },
        { { 95, 45, 25 }, { 148, 74, 40 }, { 194, 112, 70 } },
        { { 20, 26, 60 }, { 38, 50, 100 }, { 72, 88, 152 } },
        { { 24, 30, 48 }, { 44, 56, 86 }, { 78, 94, 132 } },
        { { 150, 110, 50 }, { 215, 175, 90 }, { 250, 232, 162 } },
        { { 110, 75, 45 }, { 165, 120, 80 }, { 212, 172, 126 } },
        { { 80, 80, 86 }, { 125, 125, 132 }, { 176, 176, 184 } },
        { { 70, 18, 22 }, { 120, 32, 38 }, { 172, 62, 66 } },
        { { 140, 144, 156 }, { 190, 194, 206 }, { 236, 239, 246 } },
        { { 176, 178, 190 }, { 220, 222, 230 }, { 252, 252, 255 } },
        { { 170, 80, 110 }, { 225, 130, 160 }, { 250, 192, 212 } },
        { { 80, 130, 180 }, { 130, 180, 225 }, { 192, 226, 250 } },
        { { 60, 36, 90 }, { 100, 64, 140 }, { 152, 112, 192 } },
        { { 30, 70, 50 }, { 55, 110, 80 }, { 102, 162, 122 } },
    };

    /**
     * Sixteen iris sets read directly by tone rather than through ramp: stop 0 for tone 0, stop 1
     * for tone 1, stop 2 for the outline tone.
     */
    private static final int[][][] EYE_COLORS = {
        { { 150, 100, 70 }, { 100, 62, 40 }, { 70, 42, 28 } },
        { { 112, 74, 52 }, { 72, 46, 32 }, { 50, 30, 20 } },
        { { 84, 92, 126 }, { 46, 52, 78 }, { 30, 32, 50 } },
        { { 112, 152, 232 }, { 60, 96, 182 }, { 40, 60, 120 } },
        { { 162, 212, 250 }, { 100, 160, 222 }, { 70, 110, 160 } },
        { { 122, 192, 122 }, { 70, 132, 80 }, { 45, 90, 55 } },
        { { 162, 166, 176 }, { 110, 115, 126 }, { 80, 82, 90 } },
        { { 240, 182, 72 }, { 190, 122, 32 }, { 130, 80, 20 } },
        { { 242, 92, 92 }, { 182, 40, 40 }, { 120, 25, 25 } },
        { { 182, 142, 232 }, { 122, 86, 182 }, { 80, 55, 120 } },
        { { 92, 202, 192 }, { 40, 142, 136 }, { 25, 95, 90 } },
        { { 250, 152, 192 }, { 212, 90, 142 }, { 150, 60, 100 } },
        { { 255, 222, 92 }, { 222, 172, 32 }, { 150, 110, 20 } },
        { { 232, 234, 242 }, { 172, 174, 188 }, { 120, 122, 135 } },
        { { 232, 42, 72 }, { 162, 12, 42 }, { 110, 5, 25 } },
        { { 252, 252, 255 }, { 202, 206, 222 }, { 140, 145, 160 } },
    };

    /**
     * Five skin bases per faction; the look's skin index is clamped to 4 before indexing.
     */
    private static final int[][] SKIN_KANMUSU = {
        { 255, 237, 217 }, { 250, 226, 202 }, { 240, 211, 182 }, { 216, 176, 142 }, { 182, 132, 102 },
    };
    private static final int[][] SKIN_ABYSSAL = {
        { 246, 246, 250 }, { 236, 236, 243 }, { 228, 226, 237 }, { 216, 214, 228 }, { 206, 216, 236 },
    };

    // per faction: shirt, trim, sock, accent, shoe, male legs
    private static final int[][][][] UNIFORM = {
        {
            { { 28, 28, 34 }, { 50, 50, 60 }, { 78, 78, 92 } },
            { { 14, 12, 20 }, { 30, 26, 40 }, { 56, 50, 70 } },
            { { 12, 12, 14 }, { 26, 26, 30 }, { 48, 48, 56 } },
            { { 150, 10, 20 }, { 222, 32, 42 }, { 255, 96, 96 } },
            { { 18, 16, 18 }, { 36, 32, 36 }, { 62, 58, 64 } },
            { { 20, 20, 26 }, { 38, 38, 48 }, { 64, 64, 78 } },
        },
        {
            { { 198, 198, 212 }, { 232, 232, 241 }, { 255, 255, 255 } },
            { { 30, 36, 70 }, { 52, 62, 108 }, { 84, 96, 144 } },
            { { 20, 20, 24 }, { 36, 36, 44 }, { 62, 62, 72 } },
            { { 140, 20, 20 }, { 200, 30, 30 }, { 242, 72, 72 } },
            { { 20, 16, 14 }, { 42, 34, 30 }, { 72, 60, 52 } },
            { { 30, 36, 70 }, { 52, 62, 108 }, { 84, 96, 144 } },
        },
    };

    // eye shapes: { x, y, tone } with tone 0 = base, 1 = mid, 2 = white, 3 = line
    private static final int[][][] EYES = {
        { { 2, 5, 0 }, { 3, 5, 0 }, { 2, 6, 0 }, { 3, 6, 0 }, { 2, 7, 1 }, { 3, 7, 1 }, { 2, 8, 1 }, { 3, 8, 1 } },
        { { 2, 6, 0 }, { 3, 6, 0 }, { 2, 7, 1 }, { 3, 7, 1 }, { 2, 8, 1 }, { 3, 8, 1 } },
        { { 1, 5, 0 }, { 2, 5, 0 }, { 3, 5, 0 }, { 1, 6, 0 }, { 2, 6, 0 }, { 3, 6, 0 }, { 1, 7, 1 }, { 2, 7, 1 }, { 3, 7, 1 },
            { 1, 8, 1 }, { 2, 8, 1 }, { 3, 8, 1 } },
        { { 2, 5, 2 }, { 3, 5, 0 }, { 2, 6, 0 }, { 3, 6, 0 }, { 2, 7, 1 }, { 3, 7, 1 }, { 2, 8, 1 }, { 3, 8, 1 } },
        { { 2, 6, 0 }, { 3, 6, 0 }, { 1, 7, 1 }, { 2, 7, 1 }, { 3, 7, 1 }, { 2, 8, 1 }, { 3, 8, 1 } },
        { { 1, 5, 3 }, { 2, 5, 0 }, { 3, 5, 0 }, { 2, 6, 0 }, { 3, 6, 0 }, { 2, 7, 1 }, { 3, 7, 1 }, { 2, 8, 1 }, { 3, 8, 1 } },
        { { 2, 4, 0 }, { 3, 4, 0 }, { 2, 5, 0 }, { 3, 5, 0 }, { 2, 6, 1 }, { 3, 6, 1 }, { 2, 7, 1 }, { 3, 7, 1 }, { 2, 8, 1 },
            { 3, 8, 1 } },
        { { 2, 5, 0 }, { 3, 5, 0 }, { 2, 6, 0 }, { 3, 6, 0 }, { 2, 7, 1 }, { 3, 7, 1 }, { 2, 8, 1 }, { 3, 8, 1 }, { 1, 8, 3 } },
    };

    /**
     * Eight brow shapes as {x, y} offsets in an eye box; shape 0 is empty, so that look draws no
     * brows.
     */
    private static final int[][][] BROWS = {
        new int[0][],
        { { 2, 3 }, { 3, 3 } },
        { { 1, 3 }, { 2, 3 }, { 3, 3 }, { 4, 3 } },
        { { 2, 2 }, { 3, 2 }, { 2, 3 }, { 3, 3 } },
        { { 1, 2 }, { 2, 2 }, { 3, 3 }, { 4, 3 } },
        { { 1, 3 }, { 2, 3 }, { 3, 2 }, { 4, 2 } },
        { { 3, 3 } },
        { { 1, 2 }, { 2, 3 }, { 3, 3 }, { 4, 4 } },
    };

    /**
     * Mouth shapes as {x, y} inside the 6x4 box at (101, 54); mouth indices above 3 are clamped to
     * 3.
     */
    private static final int[][][] MOUTHS = {
        { { 2, 3 }, { 3, 3 } },
        { { 2, 3 }, { 3, 3 }, { 4, 3 } },
        { { 1, 2 }, { 2, 3 }, { 3, 3 }, { 4, 2 } },
        { { 3, 3 } },
    };

    /**
     * Static helper only; never instantiated.
     */
    private SoldierTextures()
    {
    }

    /** soldier texture for {@code look}, or null if the template is unavailable. */
    public static Identifier get(long look)
    {
        if (failed) return null;
        // Bit 62 is cleared first, so looks that differ only in that bit share one key and one
        // texture.
        long key = SoldierLook.appearance(look & ~(1L << 62));
        Identifier loc = CACHE.get(key);
        // A hit also refreshes the entry's place in the access-ordered cache.
        if (loc != null) return loc;
        try
        {
            // Templates are read on the first miss and reused; a failed read leaves its field
            // null, but the failed flag stops any retry.
            if (base == null)
            {
                base = read(BASE);
            }
            if (mask == null)
            {
                mask = read(MASK);
            }
            if (maleBase == null) maleBase = read(MALE_BASE);
            if (maleMask == null) maleMask = read(MALE_MASK);
            NativeImage img = build(key);
            // The hex key gives each appearance its own identifier under the dynamic path.
            loc = LegacyRL.of("shincolle", "dynamic/soldier_" + Long.toHexString(key));
            Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(loc::toString, img));
            // Inserted only after registration, so an eviction triggered by this put releases an
            // older, already registered texture.
            CACHE.put(key, loc);
            return loc;
        }
        catch (Exception e)
        {
            // Any exception from reading, building or registering, including an out-of-range index
            // taken from the look, disables generation from here on.
            failed = true;
            LogHelper.info("EXCEPTION: soldier texture template: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * getResourceOrThrow throws when the resource is missing, and get turns that into the failed
     * state; the stream is closed once NativeImage.read returns.
     */
    private static NativeImage read(Identifier loc) throws Exception
    {
        try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(loc).open())
        {
            return NativeImage.read(in);
        }
    }

    /**
     * Linear blend across three stops: shades 0..127 move from stop 0 toward stop 1, and 128..255
     * from stop 1 to stop 2. With stops {0},{100},{200}, shade 64 gives t=0.5 and 50, shade 128
     * gives exactly 100, and shade 255 gives 200. The casts truncate toward zero.
     */
    private static int[] ramp(int[][] stops, int shade)
    {
        int[] a, b;
        float t;
        if (shade < 128)
        {
            a = stops[0];
            b = stops[1];
            t = shade / 128F;
        }
        else
        {
            a = stops[1];
            b = stops[2];
            t = (shade - 128) / 127F;
        }
        return new int[] { (int) (a[0] + (b[0] - a[0]) * t), (int) (a[1] + (b[1] - a[1]) * t),
                (int) (a[2] + (b[2] - a[2]) * t) };
    }

    // 0 -> shadow, 128 -> base, 255 -> highlight
    private static int[][] skinStops(int[] skin)
    {
        // The shadow darkens red less than green and blue; the highlight adds 6, capped at 255.
        // For skin {255,237,217}: shadow {219,199,182}, highlight {255,243,223}.
        return new int[][] { { (int) (skin[0] * .86F), (int) (skin[1] * .84F), (int) (skin[2] * .84F) }, skin,
                { Math.min(255, skin[0] + 6), Math.min(255, skin[1] + 6), Math.min(255, skin[2] + 6) } };
    }

    /** packs an rgb triple and alpha as an ABGR pixel. */
    private static int abgr(int[] rgb, int a)
    {
        // Red goes in the low byte, as NativeImage's ABGR layout wants: {255,0,0} with alpha 89
        // gives 0x590000FF.
        return a << 24 | rgb[2] << 16 | rgb[1] << 8 | rgb[0];
    }

    /**
     * Pre-painted originals, read lazily and indexed by original number; build only reaches
     * indices 1 to 7, so slot 0 stays null.
     */
    private static final NativeImage[] ORIGINALS = new NativeImage[8];

    // originals keep their own painted texture; only the face layer is redrawn over it
    private static NativeImage buildOriginal(long look, int original) throws Exception
    {
        // Read once, then copied for each look, so face painting never changes the cached source.
        if (ORIGINALS[original] == null)
            ORIGINALS[original] = read(LegacyRL.of("shincolle:textures/entity/soldier/original_" + original + ".png"));
        NativeImage src = ORIGINALS[original];
        NativeImage img = new NativeImage(src.getWidth(), src.getHeight(), true);
        img.copyFrom(src);
        int[][] hair = HAIR_COLORS[SoldierLook.get(look, SoldierLook.HAIR_COLOR)];
        // Original 4 and every abyssal original lose all mouth boxes after drawFaces, including
        // the copies drawFaces has just made.
        boolean bare = SoldierLook.get(look, SoldierLook.FACTION) == SoldierLook.ABYSSAL || original == 4;
        // Hair is passed only to colour the brows; the original's own painted hair is left as it
        // is.
        drawFaces(img, look, hair);
        if (bare)
        {
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 6; x++)
                {
                    img.setPixelABGR(101 + x, 54 + y, 0);
                    img.setPixelABGR(101 + x, 59 + y, 0);
                    img.setPixelABGR(115 + x, 54 + y, 0);
                    img.setPixelABGR(108 + x, 54 + y, 0);
                    img.setPixelABGR(108 + x, 59 + y, 0);
                    img.setPixelABGR(122 + x, 54 + y, 0);
                }
        }
        return img;
    }

    /**
     * Original indices 1 to 7 skip recolouring entirely; 0 and any other value use the mask
     * templates.
     */
    private static NativeImage build(long look) throws Exception
    {
        int original = SoldierLook.get(look, SoldierLook.ORIGINAL);
        if (original > 0 && original < 8) return buildOriginal(look, original);
        int faction = SoldierLook.get(look, SoldierLook.FACTION);
        boolean male = SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE;
        int[][] hair = HAIR_COLORS[SoldierLook.get(look, SoldierLook.HAIR_COLOR)];
        // faction must be 0 or 1 on this path, because it indexes UNIFORM and EMBLEMS directly.
        int[] skin = (faction == SoldierLook.ABYSSAL ? SKIN_ABYSSAL : SKIN_KANMUSU)[Math.min(4, SoldierLook.get(look, SoldierLook.SKIN))];
        int[][] skinStops = skinStops(skin);
        int[][][] uni = UNIFORM[faction];
        int role = SoldierLook.get(look, SoldierLook.ROLE);
        // These locals shadow the static fields, so the loop below reads the template pair that
        // matches the gender.
        NativeImage base = male ? maleBase : SoldierTextures.base;
        NativeImage mask = male ? maleMask : SoldierTextures.mask;
        NativeImage img = new NativeImage(base.getWidth(), base.getHeight(), true);

        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
            {
            // After the swap, red is the low byte and green the next byte up, which the two
            // extractions below rely on.
            int m = ARGB.toABGR(mask.getPixel(x, y));          // mask is ARGB, image is ABGR - swap at the seam
            int alpha = (m >>> 24) & 0xFF;
            // Fully transparent mask pixels stay transparent whatever the base holds.
            if (alpha == 0)
            {
                img.setPixelABGR(x, y, 0);
                continue;
            }
            // Red 20..39 means hair, 40..59 skin and so on. Red 45 gives 2 (skin), 185 gives 9
            // (face) and 200 gives 10 (emblem). Red below 20, or 220 and above, falls to the
            // default branch.
            int cat = (m & 0xFF) / 20;        // channel id banded by 20 in the red byte
            // The green byte is the shade passed to ramp; 128 yields exactly the middle stop.
            int shade = (m >>> 8) & 0xFF;
            int[] c;
            switch (cat)
            {
            case HAIR -> c = ramp(hair, shade);
            case SKIN -> c = ramp(skinStops, shade);
            // Female legs are bare skin. Male legs follow role: grey for role 2, denim for role 3,
            // otherwise the faction's male-leg ramp.
            case LEG_SKIN -> {
                if (!male)
                {
                    c = ramp(skinStops, shade);
            }
                else
                    switch (role)
                    {
                    case 2 -> c = ramp(LAB_GREY, shade);
                    case 3 -> c = ramp(WORK_DENIM, shade);
                    default -> c = ramp(uni[5], shade);
                    }
            }
            // Roles 2 and 3 override the faction uniform. Otherwise males take the faction's
            // second ramp and females its first, so male shirts use the colour females wear as
            // trim.
            case SHIRT -> {
                switch (role)
                {
                case 2 -> c = ramp(LAB_WHITE, shade);
                case 3 -> c = ramp(WORK_YELLOW, shade);
                default -> c = ramp(male ? uni[1] : uni[0], shade);
                }
            }
            // Role 1 changes only trim and accent; its shirt stays the faction default.
            case TRIM -> {
                switch (role)
                {
                case 2 -> c = ramp(male ? LAB_GREY : LAB_TEAL, shade);
                case 1 -> c = ramp(LEADER_GOLD, shade);
                case 3 -> c = ramp(WORK_ORANGE, shade);
                default -> c = ramp(male ? uni[2] : uni[1], shade);
                }
            }
            case SOCK -> {
                switch (role)
                {
                case 2 -> c = ramp(LAB_GREY, shade);
                // Role-3 females keep their faction sock colour; only males switch to denim.
                case 3 -> c = male ? ramp(WORK_DENIM, shade) : ramp(uni[2], shade);
                default -> c = ramp(male ? uni[5] : uni[2], shade);
                }
            }
            case ACCENT -> {
                switch (role)
                {
                case 2 -> c = ramp(LAB_TEAL, shade);
                case 1 -> c = ramp(LEADER_GOLD, shade);
                case 3 -> c = ramp(WORK_ORANGE, shade);
                default -> c = ramp(male ? uni[2] : uni[3], shade);
                }
            }
            case SHOE -> c = ramp(uni[4], shade);
            // Face pixels are cleared so that the face layer painted later sits over transparency,
            // not over a recoloured base.
            case 9 -> { img.setPixelABGR(x, y, 0); continue; } // face - painted on top, nothing underneath
            case EMBLEM -> c = ramp(EMBLEMS[faction], shade);
            // Unknown channels keep the template's own pixel, swapped from ARGB to the image's
            // ABGR order.
            default -> {
                img.setPixelABGR(x, y, ARGB.toABGR(base.getPixel(x, y)));
                continue;
            }
            }
            // Every recoloured pixel is fully opaque; partial alpha can come only from base pixels
            // copied in the default branch.
            img.setPixelABGR(x, y, abgr(c, 255));
            }
        // Faces are painted after recolouring, so they overwrite the cleared channel-9 pixels and
        // anything else they overlap.
        drawFaces(img, look, hair);

        // abyssal marks over the finished face
        if (faction == SoldierLook.ABYSSAL) drawMarks(img, SoldierLook.get(look, SoldierLook.MARK), male);

        return img;
    }

    /**
     * Same faction lookup and clamp as build, so a male's lip tint matches his body skin.
     */
    private static int[] skinOf(long look)
    {
        int faction = SoldierLook.get(look, SoldierLook.FACTION);
        return (faction == SoldierLook.ABYSSAL ? SKIN_ABYSSAL : SKIN_KANMUSU)[Math.min(4, SoldierLook.get(look, SoldierLook.SKIN))];
    }

    private static void put(NativeImage img, int x, int y, int[] rgb, int a)
    {
        img.setPixelABGR(x, y, abgr(rgb, a));
    }

    /**
     * Mirrors an x offset inside a 14-wide eye box. Side 1 maps 1 to 12 and 4 to 9, so one
     * left-side shape draws both eyes.
     */
    private static int mx(int x, int side)
    {
        return side == 0 ? x : 13 - x;
    }

    // face layer: eyes, brows, glasses and mouth painted directly onto the texture
    private static void drawFaces(NativeImage img, long look, int[][] hair)
    {
        // The shape index picks the EYES entry and, for shape 6, also triggers the brow shift.
        int shape = SoldierLook.get(look, SoldierLook.EYE_SHAPE);
        int[][] eyeL = EYE_COLORS[SoldierLook.get(look, SoldierLook.EYE_COLOR)];
        int[][] eyeR = EYE_COLORS[SoldierLook.get(look, SoldierLook.EYE_COLOR2)];
        // originals, and abyssals with mark 3, get glowing eyes
        int original = SoldierLook.get(look, SoldierLook.ORIGINAL);
        // Any positive original index turns on glow, including values that build does not route to
        // buildOriginal.
        if (original > 0 || (SoldierLook.get(look, SoldierLook.FACTION) == SoldierLook.ABYSSAL && SoldierLook.get(look, SoldierLook.MARK) == 3))
        {
            eyeL = glow(SoldierLook.get(look, SoldierLook.EYE_COLOR));
            eyeR = glow(SoldierLook.get(look, SoldierLook.EYE_COLOR2));
        }
        int[][] brow = BROWS[SoldierLook.get(look, SoldierLook.EYEBROWS)];
        // Shape 6 starts one row higher, at y 4, so its brows move up one row to stay clear of the
        // eye.
        int browShift = shape == 6 ? -1 : 0;
        int[] browColor = hair[0], white = { 250, 250, 255 };
        int faction = SoldierLook.get(look, SoldierLook.FACTION);
        boolean male = SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE;
        int[][] eyeShape = EYES[shape];
        if (male)
        {
            // lower half of the eye shape only, capped by a lid line
            List<int[]> e = new ArrayList<>();
            // Keeps only the points at y 6 and below, then adds a tone-3 lid at y 5 across x 1..4.
            // Males also get one fixed heavy brow with no shift.
            for (int[] p : EYES[shape]) if (p[1] >= 6) e.add(p);
            for (int x = 1; x <= 4; x++) e.add(new int[] { x, 5, 3 });
            eyeShape = e.toArray(new int[0][]);
            brow = new int[][] { { 1, 3 }, { 2, 3 }, { 3, 3 }, { 4, 3 }, { 1, 4 }, { 2, 4 }, { 3, 4 } };
            browShift = 0;
        }

        // Both sides mirror the same shapes but may take different iris colours, so two differing
        // colour indices give mismatched eyes.
        for (int side = 0; side < 2; side++)
        {
        int[][] eye = side == 0 ? eyeL : eyeR;
        for (int k = 0; k < 5; k++)
        {
            // Five expression rows, 13 pixels apart from y 64; each starts at x 99, and the right
            // half of each row is the mirrored side.
            int ox = 99, oy = 64 + 13 * k;
            switch (k)
            {
            case 0 -> {    // open
                    for (int[] p : eyeShape)
                    {
                        // Tone 2 is a fixed white highlight; tone 3 uses the darkest iris stop as
                        // an outline.
                        int[] c = p[2] == 0 ? eye[0] : p[2] == 1 ? eye[1] : p[2] == 2 ? white : eye[2];
                        put(img, ox + mx(p[0], side), oy + p[1], c, 255);
                    }
                    // Rows 0 to 2 draw brows; the chevron and dark-block rows leave them out.
                    for (int[] p : brow) put(img, ox + mx(p[0], side), oy + p[1] + browShift, browColor, 255);
                }
            case 1 -> {    // closed
                    for (int x = 1; x <= 4; x++) put(img, ox + mx(x, side), oy + 7, eye[2], 255);
                    for (int[] p : brow) put(img, ox + mx(p[0], side), oy + p[1] + browShift, browColor, 255);
                }
            case 2 -> {    // line on top with a small iris below
                    for (int x = 1; x <= 4; x++) put(img, ox + mx(x, side), oy + 5, eye[2], 255);
                    for (int y = 6; y <= 8; y++)
                        for (int x = 2; x <= 3; x++) put(img, ox + mx(x, side), oy + y, eye[1], 255);
                    for (int[] p : brow) put(img, ox + mx(p[0], side), oy + p[1] + browShift, browColor, 255);
                }
            case 3 -> {    // chevron, no brows
                    int[][] chev = { { 1, 4 }, { 2, 5 }, { 3, 5 }, { 4, 6 }, { 2, 7 }, { 3, 7 }, { 1, 8 } };
                    for (int[] p : chev) put(img, ox + mx(p[0], side), oy + p[1], eye[2], 255);
                }
            // Row 4 fills x 0..6 on each side; mirroring maps 0..6 to 13..7, so the two halves
            // tile columns 99..112 with no gap.
            default -> {   // dark filled block
                    for (int y = 1; y <= 8; y++)
                        for (int x = 0; x <= 6; x++)
                            put(img, ox + mx(x, side), oy + y, new int[] { 35, 35, 35 }, 255);
                }
            }
        }
        }   // side

        // Frames cover expression rows 0 to 3 only; the dark-block row gets none.
        if (SoldierLook.get(look, SoldierLook.ROLE) == SoldierLook.ROLE_SCIENTIST)     // role 2: glasses frames
        {
            int[] frame = { 48, 50, 62 };
            for (int k = 0; k < 4; k++)
            {
                int ox = 99, oy = 64 + 13 * k;
                for (int side = 0; side < 2; side++)
                {
                    // Each lens is a bottom bar at y 9 plus side posts at x 0 and 5 from y 5 to 9,
                    // with no top bar; the mirrored posts land at x 13 and 8.
                    for (int x = 0; x <= 5; x++) put(img, ox + mx(x, side), oy + 9, frame, 255);
                    for (int y = 5; y <= 9; y++)
                    {
                        put(img, ox + mx(0, side), oy + y, frame, 255);
                        put(img, ox + mx(5, side), oy + y, frame, 255);
                    }
                }
                // The bridge at x 105 and 106 fills the gap between the left lens post at 104 and
                // the right one at 107.
                put(img, ox + 6, oy + 6, frame, 255); put(img, ox + 7, oy + 6, frame, 255);
            }
        }

        // mouth colour: males tinted off their own skin
        int[] lip = male ? new int[] { (int) (skinOf(look)[0] * .62F), (int) (skinOf(look)[1] * .5F), (int) (skinOf(look)[2] * .5F) }
            : faction == SoldierLook.ABYSSAL ? new int[] { 205, 120, 140 } : new int[] { 255, 134, 134 };
        // Only the first mouth box is cleared before painting; its duplicate at x 108 is
        // overwritten by the copy below.
        for (int y = 0; y < 4; y++) for (int x = 0; x < 6; x++) img.setPixelABGR(101 + x, 54 + y, 0);
        for (int[] p : MOUTHS[Math.min(3, SoldierLook.get(look, SoldierLook.MOUTH))])
            put(img, 101 + p[0], 54 + p[1], lip, 255);
        // Fixed lip strokes in other face-layer slots, drawn for every look whatever its mouth
        // shape.
        for (int x = 2; x <= 4; x++) put(img, 101 + x, 62, lip, 255);
        for (int x = 1; x <= 4; x++) put(img, 115 + x, 57, lip, 255);
        // Female-only blush pixel at alpha 89, about 35 percent opaque.
        if (!male) put(img, 114, 58, new int[] { 255, 0, 0 }, 89);

        // duplicate the painted eye rows and mouth boxes into their second copies
        for (int k = 0; k < 5; k++) copy(img, 99, 64 + 13 * k, 114, 64 + 13 * k, 14, 12);
        // The copies run after all painting so the duplicates match. Each 6x4 box sits seven
        // columns left of its copy, and the 14x12 eye rows copy columns 99..112 onto 114..127.
        copy(img, 101, 54, 108, 54, 6, 4);
        copy(img, 101, 59, 108, 59, 6, 4);
        copy(img, 115, 54, 122, 54, 6, 4);
    }

    /**
     * Reads from and writes to the same image, so source and destination must not overlap; every
     * call here uses disjoint spans. getPixel yields ARGB, so each pixel is swapped back to ABGR
     * before writing.
     */
    private static void copy(NativeImage img, int sx, int sy, int dx, int dy, int w, int h)
    {
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            img.setPixelABGR(dx + x, dy + y, ARGB.toABGR(img.getPixel(sx + x, sy + y)));
    }

    // glowing iris ramps

    private static final int[][] RED_GLOW = { { 255, 160, 150 }, { 255, 50, 60 }, { 200, 20, 30 } };
    /**
     * Glow ramps are ordered highlight, mid, outline, matching how drawFaces reads iris tones.
     */
    private static final int[][] CYAN_GLOW = { { 210, 255, 255 }, { 60, 230, 255 }, { 20, 150, 200 } };
    private static final int[][] GOLD_GLOW = { { 255, 250, 190 }, { 255, 200, 40 }, { 200, 140, 10 } };

    // glow picked from the iris colour index
    private static int[][] glow(int eye)
    {
        // The colour indices listed map to cyan or gold; every other value, including out-of-range
        // ones, gets red.
        return switch (eye)
        {
        case 2, 3, 4, 10, 13, 15 -> CYAN_GLOW;   // cool-toned irises
        case 7, 12 -> GOLD_GLOW;                 // amber / yellow irises
        default -> RED_GLOW;
        };
    }


    /**
     * Marks 4 and 6 draw a jaw with teeth and erase every mouth box, and mark 5 adds veins. Mark 3
     * changes only the eye glow in drawFaces, and other marks draw nothing here.
     */
    private static void drawMarks(NativeImage img, int mark, boolean male)
    {
        if (male) { drawMarksMale(img, mark); return; }
        if (mark == 4 || mark == 6)         // jaw with teeth
        {
            int[] jaw = { 22, 18, 26 }, tooth = { 236, 232, 226 };
            // The jaw spans x 53..74 and y 123..127; teeth are the even x from 57 to 70 on row
            // 124.
            for (int y = 123; y <= 127; y++)
            {
                for (int x = 57; x <= 70; x++)
                    put(img, x, y, y == 124 && x % 2 == 0 ? tooth : jaw, 255);
                for (int x = 53; x <= 56; x++) put(img, x, y, jaw, 255);
                for (int x = 71; x <= 74; x++) put(img, x, y, jaw, 255);
            }
            // Drawn after the jaw loop, so the gum line overwrites row 123 across the tooth span.
            for (int x = 57; x <= 70; x++) put(img, x, 123, new int[] { 150, 20, 30 }, 255);
            // clear the mouth boxes
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 6; x++)
                {
                    // Runs after drawFaces, so both the original boxes and their copies are
                    // emptied and no mouth shows over the jaw.
                    img.setPixelABGR(101 + x, 54 + y, 0);
                    img.setPixelABGR(101 + x, 59 + y, 0);
                    img.setPixelABGR(115 + x, 54 + y, 0);
                    img.setPixelABGR(108 + x, 54 + y, 0);
                    img.setPixelABGR(108 + x, 59 + y, 0);
                    img.setPixelABGR(122 + x, 54 + y, 0);
                }
        }
        if (mark == 5)
        {
            int[] vein = { 96, 12, 30 };
            int[][] cheek = { { 58, 119 }, { 59, 120 }, { 59, 121 }, { 58, 122 }, { 59, 123 }, { 60, 124 }, { 60, 125 } };
            // Cheek veins are mirrored with 127 - x, so x 58 pairs with 69; the arm vein is drawn
            // on one side only.
            for (int[] c : cheek) { put(img, c[0], c[1], vein, 255); put(img, 127 - c[0], c[1], vein, 255); }
            int[][] arm = { { 7, 96 }, { 8, 97 }, { 8, 98 }, { 9, 99 }, { 9, 100 }, { 10, 101 }, { 10, 102 }, { 9, 103 } };
            for (int[] c : arm) put(img, c[0], c[1], vein, 255);
        }
    }

    // same marks laid out for the male template
    private static void drawMarksMale(NativeImage img, int mark)
    {
        // The male jaw spans x 11..22 and y 19..22, with teeth on the odd x from 13 to 19 on row
        // 20; the mouth boxes are cleared just as for females.
        if (mark == 4 || mark == 6)
        {
            int[] jaw = { 22, 18, 26 }, tooth = { 236, 232, 226 };
            for (int y = 19; y <= 22; y++)
                for (int x = 11; x <= 22; x++)
                    put(img, x, y, y == 20 && x >= 13 && x <= 20 && x % 2 == 1 ? tooth : jaw, 255);
            for (int x = 13; x <= 20; x++) put(img, x, 19, new int[] { 150, 20, 30 }, 255);
            // clear the mouth boxes
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 6; x++)
                {
                    img.setPixelABGR(101 + x, 54 + y, 0);
                    img.setPixelABGR(101 + x, 59 + y, 0);
                    img.setPixelABGR(115 + x, 54 + y, 0);
                    img.setPixelABGR(108 + x, 54 + y, 0);
                    img.setPixelABGR(108 + x, 59 + y, 0);
                    img.setPixelABGR(122 + x, 54 + y, 0);
                }
        }
        if (mark == 5)
        {
            int[] vein = { 96, 12, 30 };
            int[][] cheek = { { 11, 15 }, { 12, 16 }, { 12, 17 }, { 11, 18 }, { 12, 19 }, { 13, 20 } };
            // Mirrored with 33 - x, so x 11 pairs with 22 and 12 with 21; males get no arm vein.
            for (int[] c : cheek) { put(img, c[0], c[1], vein, 255); put(img, 33 - c[0], c[1], vein, 255); }
        }
    }
}

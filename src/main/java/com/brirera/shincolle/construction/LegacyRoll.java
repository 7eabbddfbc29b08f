/*
 * Picks a type id at random, weighting each candidate by how close the material total lies to its
 * mean through a precomputed normal-curve table.
 */
package com.brirera.shincolle.construction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * Normal-curve weighted roll used by the dockyard machines.
 */
public final class LegacyRoll {

    private static final float[] NORM_TABLE = new float[2000];
    private static final float NORM_MIN = 0.2F;

    static {
        // Entry i holds the scaled normal density at distance i * 0.00025 from the mean, so
        // weights fall as the index grows but never below NORM_MIN.
        for (int i = 0; i < NORM_TABLE.length; i++) {
            NORM_TABLE[i] = Math.max(NORM_MIN,
                    normalDist(0.5F - i * 0.00025F, 0.5F, 0.2F) * 0.50132567F);
        }
    }

    private LegacyRoll() {
    }

    static float normalDist(float x, float mean, float sd) {
        float s2 = 1F / (sd * 2.5066283F);
        float s3 = x - mean;
        return s2 * (float) Math.exp(-(s3 * s3) / (2F * sd * sd));
    }

    public static float weight(int meanDistance) {
        // Distances outside 0..1999 get the floor weight.
        return meanDistance > -1 && meanDistance < NORM_TABLE.length ? NORM_TABLE[meanDistance] : NORM_MIN;
    }

    public record Entry(int id, int mean, int material) {
    }

    public static int rollType(List<Entry> table, int[] materials, boolean small,
            RandomSource random) {
        int total = materials[0] + materials[1] + materials[2] + materials[3];
        Map<Integer, Float> weights = new HashMap<>();
        for (Entry entry : table) {
            // A material index 0-3 lowers the mean by that material's amount. With total 400 and
            // mean 500 the distance is 100, and small mode turns a distance of 64 into 1000.
            int mean = entry.material() >= 0 && entry.material() <= 3
                    ? entry.mean() - materials[entry.material()] : entry.mean();
            int distance = Math.abs(total - mean);
            if (small) {
                distance = (int) (distance * 15.625F);
            }
            // For duplicate ids the last entry's weight wins.
            weights.put(entry.id(), weight(distance));
        }
        return pick(weights, random);
    }

    public static int pick(Map<Integer, Float> weights, RandomSource random) {
        // Scales a uniform roll to the weight total and returns the first id, in HashMap order,
        // whose running sum, started at 0.0125, exceeds it; with an empty map this gives -1.
        float roll = random.nextFloat();
        float total = 0F;
        for (float weight : weights.values()) {
            total += weight;
        }
        roll *= total;
        float sum = 0.0125F;
        for (Map.Entry<Integer, Float> entry : weights.entrySet()) {
            sum += entry.getValue();
            if (sum > roll) {
                return entry.getKey();
            }
        }
        return -1;
    }
}

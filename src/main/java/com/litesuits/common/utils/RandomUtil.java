/*
 * Random integers in inclusive ranges, all drawn from one shared Random.
 */
package com.litesuits.common.utils;

import java.util.Random;

/**
 * Random whole numbers in inclusive ranges.
 */
public class RandomUtil {

    private static final Random RANDOM = new Random();

    /**
     * A number from 0 to max, both included.
     */
    public static int getRandom(int max) {
        return getRandom(0, max);
    }

    /**
     * A number from min to max, both included.
     */
    public static int getRandom(int min, int max) {
        // For 3 to 5, nextInt(3) gives 0 to 2, plus 3. max must not be below min, or nextInt
        // rejects the bound.
        return min + RANDOM.nextInt(max - min + 1);
    }
}

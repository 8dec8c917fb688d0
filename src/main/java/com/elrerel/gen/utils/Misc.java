package com.elrerel.gen.utils;

public class Misc
{
    /**
     * The int that means "no value".
     */
    public static int getUndefInt()
    {
        // Every other int, zero and negatives included, counts as a value.
        return Integer.MIN_VALUE;
    }

    public static boolean isUndef(int value)
    {
        return value == getUndefInt();
    }
}

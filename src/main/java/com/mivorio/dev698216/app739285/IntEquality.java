package com.mivorio.dev698216.app739285;

/**
 * Equality of int fields for equals implementations.
 */
public final class IntEquality
{
    private IntEquality()
    {
    }

    public static boolean areEqual(int first, int second)
    {
        return first == second;
    }
}

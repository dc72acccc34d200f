package com.mivorio.dev698216.app739285;

import java.util.Arrays;

/**
 * Hash codes for hashCode implementations.
 */
public final class HashUtil
{
    private HashUtil()
    {
    }

    /**
     * Combines seed with the hash of the array's elements, so arrays that Arrays.equals finds equal
     * give the same result for the same seed. A null array hashes as 0.
     */
    public static int hash(int seed, Item[] items)
    {
        return 31 * seed + Arrays.hashCode(items);
    }
}

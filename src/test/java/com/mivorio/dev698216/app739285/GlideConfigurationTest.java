package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * GlideConfiguration: Glide finds it through the manifest's meta-data when it
 * starts, and decodes in ARGB_8888 instead of its default RGB_565.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
    @Test
    public void glideStartsWithTheModulesDecodeFormat() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}

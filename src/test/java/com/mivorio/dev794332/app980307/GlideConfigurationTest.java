/*
 * Checks that the Glide instance built for the application picks up the app's configuration and
 * prefers ARGB_8888 decoding, reading the format by reflection through Glide's declared
 * getDecodeFormat method made accessible.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        java.lang.reflect.Method m = Glide.class.getDeclaredMethod("getDecodeFormat");
        m.setAccessible(true);
        assertEquals(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888, m.invoke(glide));
    }
}

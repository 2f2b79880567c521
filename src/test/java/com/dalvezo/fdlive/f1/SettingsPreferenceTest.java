/*
 * Tests of SettingsPreference: the address and port persist across getInstance calls, and the
 * no-argument getInstance needs a Context first.
 */
package com.dalvezo.fdlive.f1;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceTest {

    @Test
    public void storesTheServerAddressAndPortAcrossGetInstanceCalls() {
        // The singleton is cleared by reflection so that no instance left by an earlier test can
        // hide the exception, which must be IllegalArgumentException.
        ReflectionHelpers.setStaticField(SettingsPreference.class, "mInstance", null);
        assertThrows(IllegalArgumentException.class, SettingsPreference::getInstance);

        Context context = RuntimeEnvironment.getApplication();
        SettingsPreference settings = SettingsPreference.getInstance(context);
        // A fresh store has no address, so reading it gives null rather than an empty string.
        assertNull(settings.getAddress());
        settings.putAddress("localhost");
        settings.putPort("8080");

        assertEquals("localhost", SettingsPreference.getInstance().getAddress());
        assertEquals("8080", SettingsPreference.getInstance().getPort());
        // The port is written as a string under key.PORT in the default_settings preferences
        // opened in private mode, so reading that file directly gives the value back.
        assertEquals("8080", context.getSharedPreferences("default_settings", Context.MODE_PRIVATE).getString("key.PORT", null));
    }
}

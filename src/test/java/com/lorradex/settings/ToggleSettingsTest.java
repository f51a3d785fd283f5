/*
 * Checks that ToggleSettings starts with both toggles at 1, serialized as "ah" (primary) and "am"
 * (secondary), and reads 1 as on but 2 and 0 as off.
 */
package com.lorradex.settings;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToggleSettingsTest {
    @Test
    public void jsonAndOnlyOneReadsOn() {
        ToggleSettings settings = new ToggleSettings();
        assertEquals("{\"ah\":1,\"am\":1}", settings.toJson().toString());
        assertTrue(settings.isPrimaryToggle());
        assertTrue(settings.isSecondaryToggle());
        // A value above 1 reads as off too, not only 0.
        settings.setPrimaryToggle(2);
        settings.setSecondaryToggle(0);
        assertEquals("{\"ah\":2,\"am\":0}", settings.toJson().toString());
        assertFalse(settings.isPrimaryToggle());
        assertFalse(settings.isSecondaryToggle());
    }
}

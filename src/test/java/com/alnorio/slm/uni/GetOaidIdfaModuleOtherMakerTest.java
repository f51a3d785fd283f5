/*
 * Checks that, for a maker other than the covered ones, getDeviceInfo answers at once with no OAID
 * and with the Android ID as the main id. Later calls, even from a new module instance, get an
 * equal result and no extra answers.
 */
package com.alnorio.slm.uni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Its own sandbox (other config), so the module's process-wide result starts empty here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bun.miitmdid")
public class GetOaidIdfaModuleOtherMakerTest {

    @Test
    public void otherMakerAnswersAtOnceWithoutOaidAndKeepsTheResult() {
        // The maker must be set before the module reads it.
        ShadowBuild.setManufacturer("Acme");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The module reads this value back as AndroidID.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        GetOaidIdfaModule m = GetOaidIdfaModuleTest.module(a);
        List<Object> got = new ArrayList<>();
        m.getDeviceInfo(got::add);
        // Read right after the call, so the answer was synchronous.
        JSONObject r = (JSONObject) got.get(0);
        assertEquals(false, r.get("supportedOAID"));
        assertEquals("", r.get("OAID"));
        assertEquals("AndroidID", r.get("primaryDeviceIdSource"));
        assertEquals("a1b2c3", r.get("AndroidID"));

        m.getDeviceInfo(got::add);
        GetOaidIdfaModuleTest.module(a).getDeviceInfo(got::add);
        // After 9 s of looper time there are still only three answers, all equal to the first, so
        // no late second answer arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of(r, r, r), got);
    }
}

/*
 * Checks that, for Xiaomi, getDeviceInfo answers only after looper time passes. Each caller
 * waiting by then gets the OAID result once, and a later caller is answered at once with the same
 * result.
 */
package com.alnorio.slm.uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GetOaidIdfaModuleTest {

    /**
     * Shared with the other-maker test; sets the SDK instance that the module needs before it is
     * called.
     */
    static GetOaidIdfaModule module(Activity a) {
        GetOaidIdfaModule m = new GetOaidIdfaModule();
        m.mUniSDKInstance = new UniSDKInstance(a);
        return m;
    }

    @Test
    public void coveredMakerGetsOaidLaterOnceForEveryWaitingCaller() {
        ShadowBuild.setManufacturer("Xiaomi");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> first = new ArrayList<>();
        List<Object> early = new ArrayList<>();
        module(a).getDeviceInfo(first::add);
        module(a).getDeviceInfo(early::add);
        // Nothing answers before the main looper moves.
        assertTrue(first.isEmpty() && early.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        JSONObject r = (JSONObject) first.get(0);
        assertEquals(true, r.get("supportedOAID"));
        assertEquals("OAID", r.get("primaryDeviceIdSource"));
        // The OAID is 36 characters long.
        assertEquals(36, r.getString("OAID").length());
        assertEquals(List.of(r), early);
        // A call made after the result exists answers synchronously with an equal result.
        module(a).getDeviceInfo(first::add);
        assertEquals(List.of(r, r), first);
    }
}

/*
 * For each ad type, checks that a PangleAdComponent loads its ad once its host view is attached to
 * the activity and the looper idles. It then fires that type's events and holds one child view,
 * and it drops the child as soon as it is detached.
 */
package com.alnorio.slm.uni.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnorio.slm.uni.PangleAdModule;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PangleAdComponentTest {

    @Test
    public void loadsItsAdTypeWhenAttachedAndReleasesItWhenDetached() {
        // Marks the SDK ready so that the component's load is not refused.
        PangleAdModule.onSdkInitSuccess();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        UniSDKInstance instance = new UniSDKInstance(activity);
        List<String> events = new ArrayList<>();
        // Records an event as its type, with the data appended when there is any.
        instance.setEventListener((type, data) -> events.add(data == null ? type : type + data));
        // Banner fires adload and adshow with its type, feed fires only adload, and draw fires no
        // event.
        String[][] cases = {{"banner", "[adload, adshow{type=banner}]"}, {"feed", "[adload]"}, {"draw", "[]"}};
        for (String[] c : cases) {
            events.clear();
            PangleAdComponent component = new PangleAdComponent(instance, null, null);
            component.setAdType(c[0]);
            component.setCodeId("code-" + c[0]);
            FrameLayout host = component.createHostView();
            content.addView(host);
            // Lets the load that attachment triggered run on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], c[1], events.toString());
            assertEquals(c[0], 1, host.getChildCount());
            content.removeView(host);
            // Detaching empties the host synchronously, with no idle needed.
            assertEquals(c[0], 0, host.getChildCount());
        }
    }
}

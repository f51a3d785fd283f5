/*
 * Plays a script of plug-in calls against the plug-in classes listed in package.json, inside one
 * Robolectric Activity, and prints every answer. run builds the name-to-class table and then sends
 * each script line to callModule or showComponent. Both of those answer through print, which
 * raises a shared counter. After each line, run advances the main looper until that counter moves,
 * so a line waits for at least one answer before the next line plays. Modules are created once and
 * reused; components are kept so they can be told of activity destruction at the end.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The example host: does the uni-app runtime's part for this plug-in. It registers the plug-ins from
 * package.json over one Activity, then plays the calls in the file named by -Dcalls, one a line:
 * "Module.method {json}" calls a module method, "component-name {json}" shows a component with those
 * props. Each callback and each fired event is printed as "name -> {json}".
 * Run: mvn -q test -Dtest=UniHostExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    /**
     * Simulated looper time advanced in each wait round; with LIMIT_MS this allows at most 60000 /
     * 100 = 600 rounds per script line.
     */
    private static final Duration STEP = Duration.ofMillis(100);
    /**
     * Limit on simulated main-looper time, not wall-clock time, spent waiting for a line's first
     * answer.
     */
    private static final long LIMIT_MS = 60000;

    /**
     * Maps each plug-in name from package.json to its loaded class; module lines and component
     * lines both look their names up here.
     */
    private final Map<String, Class<?>> plugins = new HashMap<>();
    /**
     * Module instances by module name, so each later call to the same module reaches the same
     * object and keeps its state.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * Components shown so far, each told onActivityDestroy before the activity is torn down.
     */
    private final List<UniComponent<?>> components = new ArrayList<>();
    /**
     * Count of printed answers; it is atomic so that a callback run on another thread is still
     * seen by the wait loop in run.
     */
    private final AtomicInteger answers = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // The device id stand-in reads the phone maker, which this host takes from -Ddevice.maker.
        if (System.getProperty("device.maker") != null) {
            ShadowBuild.setManufacturer(System.getProperty("device.maker"));
        }
        // package.json is read from the working directory. A missing
        // _dp_nativeplugin.android.plugins path or a class that cannot load ends the run with an
        // exception before any line plays.
        JSONObject pkg = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8));
        for (Object o : pkg.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) o;
            plugins.put(plugin.getString("name"), Class.forName(plugin.getString("class")));
        }
        // setup() takes the activity through create, start and resume, so plug-ins see a live
        // activity.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first space only: "Mod.ping {"a":1}" gives the name Mod.ping and the
            // args {"a":1}. A line with no space gets empty args.
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            JSONObject args = space < 0 ? new JSONObject() : JSON.parseObject(line.substring(space + 1));
            System.out.println("# " + line);
            // Answer count before this line's call; the wait loop below ends once it changes.
            int before = answers.get();
            // A dot marks a module call; component names carry none.
            if (name.contains(".")) {
                callModule(activity, name, args);
            } else {
                showComponent(activity, name, args);
            }
            // Moves the looper 100 ms at a time until an answer is printed or 60000 ms have
            // passed. The real 5 ms sleep gives background threads time to post. Only the first
            // answer ends the wait, so later answers to one line can print during the next line's
            // wait. A component that fires no event waits out the full limit.
            for (long waited = 0; answers.get() == before && waited < LIMIT_MS; waited += STEP.toMillis()) {
                shadowOf(Looper.getMainLooper()).idleFor(STEP);
                Thread.sleep(5);
            }
            // Runs the tasks already due at the current looper time, so work posted along with the
            // answer finishes before the next line.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (UniComponent<?> component : components) {
            component.onActivityDestroy();
        }
        controller.pause().stop().destroy();
    }

    /**
     * Splits at the first dot, so "A.b.c" looks for a method named "b.c" and prints no such
     * method. A module name missing from package.json makes plugins.get return null, and the call
     * throws. A new module gets its UniSDKInstance before any of its methods runs.
     */
    private void callModule(Activity activity, String name, JSONObject args) throws Exception {
        String moduleName = name.substring(0, name.indexOf('.'));
        String methodName = name.substring(name.indexOf('.') + 1);
        UniModule module = modules.get(moduleName);
        if (module == null) {
            module = (UniModule) plugins.get(moduleName).getConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(activity);
            modules.put(moduleName, module);
        }
        // getMethods lists public and inherited methods in no fixed order. The first method with
        // this name and @UniJSMethod is invoked, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Each callback parameter gets a callback that prints under the call name. Every
                // other parameter gets the whole args object, so a parameter type that a
                // JSONObject cannot be assigned to makes invoke throw IllegalArgumentException.
                values[i] = types[i] == UniJSCallback.class ? (UniJSCallback) data -> print(name, data) : args;
            }
            method.invoke(module, values);
            // A method whose last parameter is not a callback never answers. This line is printed
            // so that run does not wait out the full limit.
            if (types.length == 0 || types[types.length - 1] != UniJSCallback.class) {
                print(name, "(no callback)");
            }
            return;
        }
        print(name, "(no such method)");
    }

    /**
     * Each component gets its own UniSDKInstance, whose events print as name.type, for example
     * banner.adshow. The component is built with a null parent and null component data.
     */
    private void showComponent(Activity activity, String name, JSONObject props) throws Exception {
        UniSDKInstance instance = new UniSDKInstance(activity);
        instance.setEventListener((type, data) -> print(name + "." + type, data));
        UniComponent<?> component = (UniComponent<?>) plugins.get(name)
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, null, null);
        // Each public method marked @UniComponentProp whose name is a key in props is called with
        // that value as a string, so {"width":300} passes "300".
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                method.invoke(component, props.getString(prop.name()));
            }
        }
        // The host view is built after the props are set, so it can use them. It spans the width
        // and wraps its height.
        View view = component.createHostView();
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        component.onActivityCreate();
        components.add(component);
    }

    /**
     * Strings print as they are, null prints as {}, and anything else prints as fastjson JSON
     * text. The count rises only after the line is printed.
     */
    private void print(String name, Object data) {
        System.out.println(name + " -> " + (data instanceof String ? data : JSON.toJSONString(data == null ? new JSONObject() : data)));
        answers.incrementAndGet();
    }
}

// Stand-in for Capacitor's bridge (com.getcapacitor), which loads this plug-in in the real app.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The app's activity: creates and loads the registered plugins and carries JavaScript's calls. */
public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.attach(this);
                plugins.add(plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins) plugin.handleOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Plugin plugin : plugins) plugin.handlePermissionResult(requestCode);
    }

    /** JavaScript's side of a call: runs the named plugin's @PluginMethod with these options. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        for (Plugin plugin : plugins) {
            if (!plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(pluginName)) continue;
            try {
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (!method.isAnnotationPresent(PluginMethod.class)) break;
                // Runs the method synchronously on the caller's thread in this stub, while
                // Capacitor's bridge queues plugin calls onto its own background thread.
                method.invoke(plugin, call);
                return call;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        throw new IllegalArgumentException("No plugin method " + pluginName + "." + methodName);
    }
}

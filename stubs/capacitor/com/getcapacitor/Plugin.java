// Stand-in for Capacitor's bridge (com.getcapacitor), which loads this plug-in in the real app.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of a native plugin, created and loaded by BridgeActivity. */
public class Plugin {
    private static final int PERMISSION_REQUEST_CODE = 9000;

    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private BridgeActivity activity;
    private PluginCall permissionCall;
    private String permissionCallback;

    void attach(BridgeActivity activity) {
        this.activity = activity;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** JavaScript's addListener(eventName, …): the call stays open and resolves once per event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName", ""), name -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsFor(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Any permission not granted gives DENIED in this stub; Capacitor's Plugin also
                // reports PROMPT or PROMPT_WITH_RATIONALE for permissions not yet decided.
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallback = callbackName;
        activity.requestPermissions(permissionsFor(alias), PERMISSION_REQUEST_CODE);
    }

    /** Hands the answer to the @PermissionCallback method named in the request. */
    void handlePermissionResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCall == null) return;
        PluginCall call = permissionCall;
        permissionCall = null;
        try {
            Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private String[] permissionsFor(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }
}

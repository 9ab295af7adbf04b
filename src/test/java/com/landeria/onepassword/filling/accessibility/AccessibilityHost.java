/*
 * Acts as the system in accessibility tests. It creates the filling service, binds it, calls init
 * on the returned client binder with a reflective proxy connection, and later sends events through
 * that binder. The proxy answers asBinder, getServiceInfo and setServiceInfo. It keeps the info in
 * a one-slot array so that a set is seen by later gets, and every other call returns zero, false
 * or null. showLoginWindow builds one active, focused application window with three nodes tied to
 * it and installs them on the service's shadow. It keeps the two field nodes so tests can read
 * back, through the static helpers, what the service did to them.
 */
package com.landeria.onepassword.filling.accessibility;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The system's side of the accessibility filling service: binds and connects it through its client binder
 * (keeping the service info it reads and rewrites), shows it an app's login window through its root and
 * window list, and hands it events.
 */
public final class AccessibilityHost {
    /**
     * Kept so that tests can destroy the service after each run.
     */
    public final ServiceController<FillingAccessibilityService> controller;
    public final FillingAccessibilityService service;
    /**
     * Set by showLoginWindow and null until it has run. Tests compare these exact objects with
     * what the service reports and fills.
     */
    public AccessibilityNodeInfo username;
    public AccessibilityNodeInfo password;
    /**
     * The service's own binder interface. Events go through it, as they would from the system.
     */
    private final IAccessibilityServiceClient mClient;

    private AccessibilityHost() throws RemoteException {
        controller = Robolectric.buildService(FillingAccessibilityService.class).create();
        service = controller.get();
        // Binding with the accessibility service action returns the service's client stub.
        // asInterface wraps it so that calls reach the service within the process.
        mClient = IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE)));
        // Hands the service its connection with id 1 and a fresh window token. The client handles
        // init by posting to the main looper, so the looper is drained before the host is
        // returned.
        mClient.init(systemConnection(), 1, new Binder());
        ShadowLooper.idleMainLooper();
    }

    public static AccessibilityHost connect() throws RemoteException {
        return new AccessibilityHost();
    }

    /** The app's login window in front: an email field (focused, empty) above a password field. */
    public void showLoginWindow(String packageName) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        ShadowAccessibilityWindowInfo shadowWindow = shadowOf(window);
        // Id 7 matches the window id that node() gives each node, which is how the nodes belong to
        // this window.
        shadowWindow.setId(7);
        shadowWindow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowWindow.setActive(true);
        shadowWindow.setFocused(true);
        // The root is given no id name, so it is the only one of the three nodes left
        // non-editable.
        AccessibilityNodeInfo root = node(window, packageName, 1, "android.widget.FrameLayout", null);
        username = node(window, packageName, 2, "android.widget.EditText", "email");
        username.setHintText("Email");
        username.setFocused(true);
        password = node(window, packageName, 3, "android.widget.EditText", "password");
        // Both the password input variation and the password flag are set, so a check on either
        // one sees a password field.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setPassword(true);
        shadowOf(root).addChild(username);
        shadowOf(root).addChild(password);
        // The service reads the root through getRootInActiveWindow and the window list through
        // getWindows, and both now return these.
        shadowOf(service).setRootInActiveWindow(root);
        shadowOf(service).setWindows(Collections.singletonList(window));
    }

    public void event(int eventType) throws RemoteException {
        // Sends a fresh event carrying only its type. True tells the client that the service wants
        // the event, so it is dispatched to onAccessibilityEvent.
        mClient.onAccessibilityEvent(AccessibilityEvent.obtain(eventType), true);
    }

    /** The actions performed on the node, in order. */
    public static List<Integer> actions(AccessibilityNodeInfo node) {
        List<Integer> actions = new ArrayList<>();
        // Reads every action the node's shadow recorded, keeping the action ids and dropping their
        // argument bundles.
        for (Pair<Integer, Bundle> action : shadowOf(node).getPerformedActionsWithArgs()) {
            actions.add(action.first);
        }
        return actions;
    }

    /** The texts set into the node with ACTION_SET_TEXT, in order. */
    public static List<String> textsSet(AccessibilityNodeInfo node) {
        List<String> texts = new ArrayList<>();
        for (Pair<Integer, Bundle> action : shadowOf(node).getPerformedActionsWithArgs()) {
            // Only set-text actions count. The text is read from the set-text argument of each
            // one, so a field typed into twice gives two entries.
            if (action.first == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                texts.add(action.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
            }
        }
        return texts;
    }

    /**
     * viewId becomes the node's source id inside window 7. Nodes given an id name get a resource
     * name of the form packageName + ":id/email" and are marked editable.
     */
    private static AccessibilityNodeInfo node(AccessibilityWindowInfo window, String packageName, long viewId,
                                              String className, String idName) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setSourceNodeId(viewId, 7);
        node.setPackageName(packageName);
        node.setClassName(className);
        node.setVisibleToUser(true);
        if (idName != null) {
            node.setViewIdResourceName(packageName + ":id/" + idName);
            node.setEditable(true);
        }
        // Ties the node to the window, so asking the node for its window returns this one.
        shadowOf(node).setAccessibilityWindowInfo(window);
        return node;
    }

    private static IAccessibilityServiceConnection systemConnection() {
        // A one-element array lets the lambda replace the info it returns; a local variable could
        // not be reassigned inside the lambda.
        final AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        // One binder for the whole life of the proxy, so asBinder returns the same object every
        // time.
        final Binder binder = new Binder();
        return (IAccessibilityServiceConnection) Proxy.newProxyInstance(IAccessibilityServiceConnection.class.getClassLoader(),
                new Class<?>[]{IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "getServiceInfo":
                            return info[0];
                        case "setServiceInfo":
                            info[0] = (AccessibilityServiceInfo) args[0];
                            return null;
                        default:
                            // Any other call gets a default value. A proxy that returns null for a
                            // primitive return type throws NullPointerException, so primitives
                            // need a real value.
                            return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * Covers boolean, int, long and float. Every other type, including void and object types, gets
     * null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        }
        return null;
    }
}

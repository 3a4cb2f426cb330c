package com.privador.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the device data: the values of the {@link AttributeSpec} getters of {@link Attributes}, on a worker
 * thread, and reports them (or the error that stopped the collection) to its listener.
 */
final class ChallengeManager {
    interface ChallengeListener {
        void onError(Exception e);

        void onAttributesReceived(List<Attribute> attributes);
    }

    private final Logger logger = new Logger(ChallengeManager.class);
    private final Context context;
    private final ChallengeListener listener;

    ChallengeManager(Context context, ChallengeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Attribute> attributes;
                try {
                    attributes = collect();
                } catch (Exception e) {
                    logger.error("Device data collection failed", e);
                    listener.onError(e);
                    return;
                }
                listener.onAttributesReceived(attributes);
            }
        }).start();
    }

    private List<Attribute> collect() throws IllegalAccessException {
        LocationHelper.getInstance().update(context);
        List<Attribute> attributes = new ArrayList<>();
        for (Method method : Attributes.class.getDeclaredMethods()) {
            AttributeSpec spec = method.getAnnotation(AttributeSpec.class);
            if (spec != null) {
                attributes.add(read(method, spec));
            }
        }
        return attributes;
    }

    /**
     * Reads one getter. Reasons: RE02 outside its SDK range, RE03 permission not granted (the getter is not
     * called), RE04 no value (null, empty, or a throwing getter without a default value).
     */
    private Attribute read(Method method, AttributeSpec spec) throws IllegalAccessException {
        if (Build.VERSION.SDK_INT < spec.minSdk() || Build.VERSION.SDK_INT > spec.maxSdk()) {
            return new Attribute(spec.code(), null, "RE02");
        }
        if (!spec.permission().isEmpty() && context.checkPermission(spec.permission(), Process.myPid(),
                Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return new Attribute(spec.code(), null, "RE03");
        }
        Object value;
        try {
            method.setAccessible(true);
            value = method.invoke(null, context);
        } catch (InvocationTargetException e) {
            logger.debug("Attribute " + spec.key() + " failed: " + e.getCause());
            value = spec.defaultValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return new Attribute(spec.code(), null, "RE04");
        }
        return new Attribute(spec.code(), value.toString(), null);
    }
}

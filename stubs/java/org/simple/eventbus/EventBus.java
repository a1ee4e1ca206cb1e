// Stand-in for AndroidEventBus's EventBus: delivers each posted event through the main looper's queue (never inline)
// to the @Subcriber methods (any visibility, class and superclasses) whose tag matches and whose parameter accepts it.
// Subscribers are looked up at delivery time; null events are dropped; a subscriber's exception is printed.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();

    private static final class Sub {
        final Object target;
        final Method method;
        final String tag;

        Sub(Object target, Method method, String tag) {
            this.target = target;
            this.method = method;
            this.tag = tag;
        }
    }

    private final List<Sub> subs = new ArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        if (subscriber == null) return;
        for (Sub s : subs) {
            if (s.target == subscriber) return;
        }
        for (Class<?> c = subscriber.getClass(); c != null; c = c.getSuperclass()) {
            String n = c.getName();
            if (n.startsWith("java.") || n.startsWith("android.")) break;
            for (Method m : c.getDeclaredMethods()) {
                Subcriber a = m.getAnnotation(Subcriber.class);
                if (a == null || m.getParameterTypes().length != 1) continue;
                m.setAccessible(true);
                subs.add(new Sub(subscriber, m, a.tag()));
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        subs.removeIf(s -> s.target == subscriber);
    }

    /**
     * Only the tagged post exists in this stub; AndroidEventBus also has post(event) for the
     * default tag.
     */
    public void post(final Object event, final String tag) {
        if (event == null) return;
        new Handler(Looper.getMainLooper()).post(() -> deliver(event, tag));
    }

    private void deliver(Object event, String tag) {
        List<Sub> targets = new ArrayList<>();
        synchronized (this) {
            for (Sub s : subs) {
                if (s.tag.equals(tag) && s.method.getParameterTypes()[0].isInstance(event)) targets.add(s);
            }
        }
        for (Sub s : targets) {
            try {
                s.method.invoke(s.target, event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

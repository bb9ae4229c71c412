// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: a plain synchronous IEventBus.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    /** A handler; type is null for lambdas, whose event type is learned from the cast they make (see deliver). */
    private record Listener(Class<?> type, Consumer<Event> action, Set<Class<?>> rejected) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus() {
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        Method[] methods = owner.getDeclaredMethods();
        // Listeners here run in method-name order. Forge orders listeners by the EventPriority set
        // on the annotation, and this stub has no priorities.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            if (Modifier.isStatic(method.getModifiers()) != isClass) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must " + (isClass ? "" : "not ")
                    + "be static, because register() was called with " + (isClass ? "a class" : "an instance"));
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event parameter");
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            listeners.add(new Listener(parameters[0], event -> invoke(method, receiver, event), null));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge works out a lambda's event type from its generic signature when the lambda is
        // added. Here the type is found by trial on each post, through deliver.
        listeners.add(new Listener(null, (Consumer<Event>) consumer, ConcurrentHashMap.newKeySet()));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            // This loop stops at the first cancellation. Forge skips only the listeners that are
            // not marked to receive canceled events.
            if (event.isCanceled()) {
                break;
            }
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) {
                    listener.action().accept(event);
                }
            } else if (!listener.rejected().contains(event.getClass()) && !deliver(listener.action(), event)) {
                listener.rejected().add(event.getClass());
            }
        }
        return event.isCanceled();
    }

    /**
     * Calls a lambda listener. Its erased accept(Object) casts the event to the listener's parameter type before the
     * body runs, so a ClassCastException raised by that cast (top frame: the lambda class, or this method when the
     * JVM hides lambda frames) means "not this listener's type" and returns false. Any other exception propagates.
     */
    private static boolean deliver(Consumer<Event> consumer, Event event) {
        try {
            consumer.accept(event);
            return true;
        } catch (ClassCastException ex) {
            StackTraceElement[] trace = ex.getStackTrace();
            boolean fromLambdaCast = trace.length > 0
                && (trace[0].getClassName().equals(consumer.getClass().getName())
                    || trace[0].getClassName().equals(EventBus.class.getName()) && trace[0].getMethodName().equals("deliver"));
            if (fromLambdaCast) {
                return false;
            }
            throw ex;
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException("Event handler " + method + " failed", cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
}

// Stand-in for NeoForge's NeoForge class: EVENT_BUS, the game bus, on the real net.neoforged:bus.
// Each stand-in server start gives the bus a fresh set of listeners, as a new game process would.
package net.neoforged.neoforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    private static IEventBus current = BusBuilder.builder().build();

    public static final IEventBus EVENT_BUS = (IEventBus) Proxy.newProxyInstance(IEventBus.class.getClassLoader(),
            new Class<?>[] {IEventBus.class}, (proxy, method, args) -> {
                try {
                    return method.invoke(current, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });

    /** Called by the stand-in host before the mods are constructed. */
    public static void resetEventBus() {
        current = BusBuilder.builder().build();
    }
}

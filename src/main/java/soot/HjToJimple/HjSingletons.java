package soot.HjToJimple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import soot.G;

/**
 * One instance of each HJ singleton per Soot context: the instances are made again after G is
 * reset, like Soot's own singletons.
 */
public class HjSingletons {
    private static final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
    private static G owner;

    public static synchronized <T> T get(Class<T> c, Supplier<T> create) {
        // A different G means Soot was reset, so instances from the old context are dropped.
        if (owner != G.v()) {
            instances.clear();
            owner = G.v();
        }
        Object instance = instances.get(c);
        // create runs under the class lock, so each class gets one instance per context.
        if (instance == null) {
            instance = create.get();
            instances.put(c, instance);
        }
        return c.cast(instance);
    }
}

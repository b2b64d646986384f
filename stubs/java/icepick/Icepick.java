// Stand-in for the icepick library (frankiesardo:icepick), written for this project: no registry
// serves the artifact. Only the members the app calls are declared.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point: finds the injector of the target's class (the {@code <Class>$$Icepick} class in the
 * same package), or of its nearest superclass that has one, and lets it copy the @State fields.
 */
public final class Icepick {
    private static final String SUFFIX = "$$Icepick";
    private static final Injector.Object<java.lang.Object> NONE = new Injector.Object<>();
    private static final Map<Class<?>, Injector.Object<?>> INJECTORS = new HashMap<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        injectorFor(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        injectorFor(target.getClass()).restore(target, state);
    }

    /**
     * The injector of cls or of its closest ancestor that has one; a do-nothing injector when none
     * has. Framework classes are not searched.
     */
    @SuppressWarnings("unchecked")
    static synchronized <T> Injector.Object<T> injectorFor(Class<?> cls) {
        Injector.Object<?> injector = INJECTORS.get(cls);
        if (injector == null) {
            injector = findInjector(cls);
            if (injector == null) {
                injector = NONE;
            }
            INJECTORS.put(cls, injector);
        }
        return (Injector.Object<T>) injector;
    }

    private static Injector.Object<?> findInjector(Class<?> cls) {
        for (Class<?> c = cls; c != null && !isFramework(c.getName()); c = c.getSuperclass()) {
            Injector.Object<?> injector = load(c);
            if (injector != null) {
                return injector;
            }
        }
        return null;
    }

    /**
     * The injector generated for exactly this class, or null when the class has none.
     */
    static Injector.Object<?> load(Class<?> cls) {
        if (isFramework(cls.getName())) {
            return null;
        }
        try {
            Class<?> injectorClass = Class.forName(cls.getName() + SUFFIX, true, cls.getClassLoader());
            return (Injector.Object<?>) injectorClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create " + cls.getName() + SUFFIX, e);
        }
    }

    private static boolean isFramework(String name) {
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("androidx.");
    }
}

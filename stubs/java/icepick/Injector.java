// Stand-in for the icepick library (frankiesardo:icepick), written for this project: no registry
// serves the artifact. Only the members the app calls are declared.
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

/**
 * Base types of the {@code <Class>$$Icepick} injectors.
 */
public class Injector {

    /**
     * The injector of one class. The generated subclasses copy their own fields and call super,
     * which hands over to the injector of the target's nearest superclass that has one, unless the
     * generated class already extends that injector.
     */
    public static class Object<T> extends Injector {
        private boolean parentResolved = false;
        private Injector.Object<T> parent = null;

        public void restore(T target, Bundle state) {
            Injector.Object<T> p = parent();
            if (p != null) {
                p.restore(target, state);
            }
        }

        public void save(T target, Bundle state) {
            Injector.Object<T> p = parent();
            if (p != null) {
                p.save(target, state);
            }
        }

        /**
         * Walks this injector's own chain up to the generated class that extends Injector.Object
         * directly, say A$$Icepick, and returns the injector of the nearest superclass of A that
         * has one (null when none has). Looked up once.
         */
        @SuppressWarnings("unchecked")
        private synchronized Injector.Object<T> parent() {
            if (!parentResolved) {
                parentResolved = true;
                Class<?> top = getClass();
                while (top.getSuperclass() != Injector.Object.class && top != Injector.Object.class) {
                    top = top.getSuperclass();
                }
                String name = top.getName();
                if (top != Injector.Object.class && name.endsWith("$$Icepick")) {
                    try {
                        String targetName = name.substring(0, name.length() - "$$Icepick".length());
                        Class<?> targetClass = Class.forName(targetName, false, top.getClassLoader());
                        Class<?> superclass = targetClass.getSuperclass();
                        if (superclass != null) {
                            Injector.Object<T> found = Icepick.injectorFor(superclass);
                            // The do-nothing injector has no parent to reach.
                            parent = found.getClass() == Injector.Object.class ? null : found;
                        }
                    } catch (ClassNotFoundException e) {
                        parent = null;
                    }
                }
            }
            return parent;
        }
    }

    /**
     * Reads and writes single values under baseKey + key. Values of types that a Bundle cannot
     * hold go through the Bundler registered for their key.
     */
    public static class Helper {
        private final String baseKey;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
            this.bundlers = bundlers;
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(baseKey + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(baseKey + key, value);
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(baseKey + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(baseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(baseKey + key, value);
        }

        @SuppressWarnings("deprecation")
        public Serializable getSerializable(Bundle state, String key) {
            return state.getSerializable(baseKey + key);
        }

        public void putSerializable(Bundle state, String key, Serializable value) {
            state.putSerializable(baseKey + key, value);
        }

        /**
         * Null when nothing was stored under the key, which is how a null field was saved.
         */
        @SuppressWarnings("unchecked")
        public <T> T getWithBundler(Bundle state, String key) {
            if (!state.containsKey(baseKey + key)) {
                return null;
            }
            return ((Bundler<T>) bundler(key)).get(baseKey + key, state);
        }

        /**
         * A null value is not stored, so getWithBundler gives null back.
         */
        @SuppressWarnings("unchecked")
        public <T> void putWithBundler(Bundle state, String key, T value) {
            if (value == null) {
                state.remove(baseKey + key);
                return;
            }
            ((Bundler<T>) bundler(key)).put(baseKey + key, value, state);
        }

        private Bundler<?> bundler(String key) {
            Bundler<?> bundler = bundlers.get(key);
            if (bundler == null) {
                throw new IllegalStateException("No Bundler registered for " + baseKey + key);
            }
            return bundler;
        }
    }
}

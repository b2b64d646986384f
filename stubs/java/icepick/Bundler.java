// Stand-in for the icepick library (frankiesardo:icepick), written for this project: no registry
// serves the artifact. Only the members the app calls are declared.
package icepick;

import android.os.Bundle;

/**
 * Stores a value of a type that a Bundle cannot hold directly under a key, and reads it back.
 */
public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}

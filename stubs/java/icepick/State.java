// Stand-in for the icepick library (frankiesardo:icepick), written for this project: no registry
// serves the artifact. Only the members the app calls are declared.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is written to and read from the saved instance state by the class's
 * hand-written {@code <Class>$$Icepick} injector. value names a Bundler for types that a Bundle
 * cannot hold directly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
    Class<? extends Bundler<?>> value() default NoBundler.class;

    /**
     * The default value of {@link State#value()}: the field is stored by its own type.
     */
    interface NoBundler extends Bundler<Object> {
    }
}

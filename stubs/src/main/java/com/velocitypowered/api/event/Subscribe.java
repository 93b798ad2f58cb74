// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method that takes one event parameter. It may return an {@link EventTask},
 * which the event manager runs and waits for before calling the next handler.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    PostOrder order() default PostOrder.NORMAL;

    /**
     * Whether the handler may run off the thread that fired the event. The stand-in event manager
     * runs every handler on its event thread, in order, so this makes no difference there.
     */
    boolean async() default true;
}

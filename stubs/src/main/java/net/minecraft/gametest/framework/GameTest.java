// Stand-in for the game API: marks a game test method (GameTestHelper parameter) for the test registry.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameTest {
    int timeoutTicks() default 100;

    String batch() default "defaultBatch";

    int attempts() default 1;

    boolean skyAccess() default false;

    String template() default "";

    String templateNamespace() default "";
}

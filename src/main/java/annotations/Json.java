/*
 * Runtime-retained annotation that gives an element an alternate name and an ignore flag, with the
 * name defaulting to a NUL character.
 */
package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Json {
  String name() default "\0";

  boolean ignore() default false;
}

/*
 * Class-retained annotation whose otherwise element defaults to TWO, among four int constants.
 */
package annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Level {
  int otherwise() default TWO;

  int TWO = 2;

  int THREE = 3;

  int FOUR = 4;

  int FIVE = 5;
}

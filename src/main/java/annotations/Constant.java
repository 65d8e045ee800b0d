/*
 * Marker for fields, parameters and local variables, readable at runtime, tagged with a
 * ModifierSpec naming FINAL.
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
@ModifierSpec(modifier = ModifierKind.FINAL)
public @interface Constant {}

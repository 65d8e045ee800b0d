/*
 * Meta-annotation, allowed only on annotation types, that names a set of modifiers as ModifierKind
 * values.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.lang.model.element.Modifier;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
public @interface ModifierList {
    ModifierKind[] modifier() default {};

    /**
     * Deprecated form taking javax.lang.model Modifier values; both attributes default to empty
     * arrays.
     */
    @Deprecated
    Modifier[] value() default {};
}

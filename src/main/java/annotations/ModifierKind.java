/*
 * Lists Java modifier keywords as enum values that annotation attributes such as ModifierSpec can
 * hold.
 */
package annotations;

public enum ModifierKind {
    PUBLIC,
    PROTECTED,
    PRIVATE,
    ABSTRACT,
    DEFAULT,
    STATIC,
    FINAL,
    TRANSIENT,
    VOLATILE,
    SYNCHRONIZED,
    NATIVE,
    STRICTFP
}

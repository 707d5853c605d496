/*
 * Names the hour, minute and second fields of a time value.
 */
package app.debug;

public enum TimeField {
    HOUR,
    MIN,
    SEC;
}

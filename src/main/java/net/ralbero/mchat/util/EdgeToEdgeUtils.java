/*
 * Declares an empty public class with no fields or methods.
 */
package net.ralbero.mchat.util;

public class EdgeToEdgeUtils {
}

/*
 * Model type with no fields or methods of its own.
 */
package net.ralbero.mchat.db;

public class User {
}

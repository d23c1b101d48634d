/*
 * Holds a static init method that the upload service calls before it creates its notification
 * channel.
 */
package net.ralbero.mchat.service;

public abstract class ServiceHelper {
    public static void init() {
    }
}

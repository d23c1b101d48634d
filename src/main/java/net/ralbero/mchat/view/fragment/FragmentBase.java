/*
 * Empty abstract class with no fields or methods of its own.
 */
package net.ralbero.mchat.view.fragment;

public abstract class FragmentBase {}

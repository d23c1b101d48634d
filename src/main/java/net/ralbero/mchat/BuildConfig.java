package net.ralbero.mchat;

public final class BuildConfig {
}

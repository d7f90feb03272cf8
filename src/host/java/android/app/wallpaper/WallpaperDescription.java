package android.app.wallpaper;

/**
 * Stands in for Android 16's WallpaperDescription, which SDK 35's android-all lacks but
 * Robolectric 4.18.1's ShadowWallpaperManager names in its method signatures: without this class
 * the shadow's methods cannot be listed and android.app.WallpaperManager cannot load at all.
 * Only the name is needed; SDK 35 code never makes one.
 */
public final class WallpaperDescription
{
}

package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this API 36 class, which the SDK 35 jar lacks: without
 * it WallpaperManager can't load under Robolectric. Only its name is needed.
 */
public final class WallpaperDescription {
}

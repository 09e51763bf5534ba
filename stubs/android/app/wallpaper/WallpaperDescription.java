// Stand-in for android.app.wallpaper.WallpaperDescription (added after Android 15). Robolectric 4.18.1's
// ShadowWallpaperManager names this type in its fields and methods, and android-all 15 lacks it, so
// WallpaperManager cannot load under Robolectric unless a class of this name is on the test class path.
// The shadow only passes it around, so an empty class is enough.
package android.app.wallpaper;

public final class WallpaperDescription {
}

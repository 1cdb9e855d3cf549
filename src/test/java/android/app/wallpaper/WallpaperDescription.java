package android.app.wallpaper;

/** An API 36 class that Robolectric 4.18.1's WallpaperManager shadow names; empty, for SDK 35. */
public class WallpaperDescription {
}

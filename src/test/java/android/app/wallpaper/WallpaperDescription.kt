// Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which SDK 35 lacks; without
// it WallpaperManager cannot load on SDK 35 (robolectric/robolectric#11520). Tests only.
package android.app.wallpaper

class WallpaperDescription

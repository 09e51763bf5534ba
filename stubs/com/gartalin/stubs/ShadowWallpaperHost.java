// Stand-in for the system wallpaper service behind the hidden IWallpaperManager (system_server), which this machine
// lacks: under Robolectric WallpaperManager.getIWallpaperManager() is a proxy that does nothing. This shadow hands out
// an IWallpaperManager whose getWallpaperInfo/setWallpaperComponent go to Robolectric's wallpaper shadow, which
// checks SET_WALLPAPER_COMPONENT, resolves the component and reads its wallpaper meta-data.
// Enable with @Config(shadows = ShadowWallpaperHost.class).
package com.gartalin.stubs;

import android.app.IWallpaperManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(WallpaperManager.class)
public class ShadowWallpaperHost extends ShadowWallpaperManager {

    @Implementation
    protected IWallpaperManager getIWallpaperManager() {
        return ReflectionHelpers.createDelegatingProxy(IWallpaperManager.class, new Host());
    }

    /** The calls of IWallpaperManager that the service answers. */
    public class Host {
        public WallpaperInfo getWallpaperInfo(int userId) {
            return ShadowWallpaperHost.this.getWallpaperInfo();
        }

        public void setWallpaperComponent(ComponentName name) throws Exception {
            ShadowWallpaperHost.this.setWallpaperComponent(name);
        }
    }
}

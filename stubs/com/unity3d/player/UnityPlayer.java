// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which the Unity engine supplies in a
// game. It holds only the member the plug-in reads; the build compiles it and leaves it out of
// the packaged jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}

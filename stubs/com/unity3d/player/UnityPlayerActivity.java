/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, the game's launcher activity that
 * the plug-in's calls receive. Unity provides the real one in the game; this is a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the game's Unity runtime provides and
 * which is not rebuilt here. It holds only the call the plug-in makes, and prints one line per
 * message so that a run shows what reached the game.
 */
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}

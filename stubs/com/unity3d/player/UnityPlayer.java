// Stand-in for the Unity engine, which loads the plug-in: the current activity, and the messages
// that the plug-in sends to the game's scripts, printed and kept for whoever waits for them.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

	public static Activity currentActivity;

	// Each message as "gameObject.method(message)", in the order sent, from any thread.
	public static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Unity delivers this to scripts; this stub only prints and queues it.
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}

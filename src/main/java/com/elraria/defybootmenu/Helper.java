/*
 * Runs a command through su, either handing back the live process or blocking until it exits and
 * returning its exit code.
 */
package com.elraria.defybootmenu;

import android.content.Context;

import java.io.IOException;

public class Helper {
	/**
	 * Starts "su -c command" and returns its process without waiting for it.
	 */
	public static Process runSuCommandAsync(Context context, String command) throws IOException {
		return Runtime.getRuntime().exec(new String[] { "su", "-c", command });
	}

	/**
	 * Runs "su -c command", waits for it and returns its exit code.
	 */
	public static int runSuCommand(Context context, String command) throws IOException, InterruptedException {
		// An interrupt during waitFor throws InterruptedException to the caller, and the su
		// process keeps running.
		return runSuCommandAsync(context, command).waitFor();
	}
}

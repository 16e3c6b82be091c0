/*
 * Runs the host kill command and waits for it, throwing IllegalStateException if it cannot start.
 */
package com.teltemex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;

/**
 * Host shadow of android.os.Process for Robolectric, which does not implement sendSignal: sends the
 * real signal to the host process with that pid, as Android does. Everything else stays
 * Robolectric's ShadowProcess.
 */
@Implements(android.os.Process.class)
public class ShadowProcessSignal extends ShadowProcess {

	@Implementation
	protected static void sendSignal(int pid, int signal) {
		try {
			new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).inheritIO().start().waitFor();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("cannot send signal " + signal + " to " + pid, e);
		}
	}
}

/*
 * Drives the Boot activity under Robolectric while real shell commands change the files it works
 * on, so each test checks both the screen and what landed on disk. Before every test, sh("phone")
 * resets the file system. A test then calls start() to build the activity and wait for its assets,
 * clicks buttons, and polls with waitFor. Between polls, waitFor runs the main looper so that
 * results posted by Boot's background thread reach the views and dialogs. Commands that su ran are
 * checked through /cache/su.log.
 */
package com.elraria.defybootmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each test runs on a fresh stand-in phone (stubs/phone), through the stand-in su. Needs root. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
	/**
	 * Rebuilt by every start() call, so the helpers always look at the newest activity.
	 */
	private Boot boot;

	@Before
	public void freshPhone() throws Exception {
		// Runs before every test, so no test sees files left by another.
		sh("phone");
	}

	@Test
	public void launchesAsTheLauncherStartsIt() throws Exception {
		start();
		assertTrue(new File(boot.getFilesDir(), "busybox").exists());
		assertTrue(new File(boot.getFilesDir(), "bootmenu.tar").exists());
		assertInstalled(false);
		assertBootModeLabel(R.string.bootmenu);
	}

	@Test
	public void installPutsBootmenuOnSystem() throws Exception {
		start();
		// A successful job ends on the success title; a failed one ends on the failure title.
		assertEquals("操作完成", clickAndWaitForResult(R.id.Install));
		assertTrue(new File("/system/bootmenu/binary/bootmenu").exists());
		assertEquals("/system/bin/bootmenu", Files.readSymbolicLink(Paths.get("/system/bin/logwrapper")).toString());
		assertTrue(read("/system/bin/logwrapper.bak").contains("stock logwrapper"));
		assertInstalled(true);
	}

	@Test
	public void uninstallRestoresTheStockSystem() throws Exception {
		start();
		clickAndWaitForResult(R.id.Install);
		// The first click installed and relabelled the button, so this same click now uninstalls.
		assertEquals("操作完成", clickAndWaitForResult(R.id.Install));
		assertTrue(read("/system/bin/logwrapper").contains("stock logwrapper"));
		assertFalse(new File("/system/bootmenu").exists());
		assertFalse(new File("/system/bin/bootmenu").exists());
		assertInstalled(false);
	}

	@Test
	public void failedSuCommandShowsFailureAndKeepsTheLabel() throws Exception {
		// With /system unmounted the su command exits non-zero, which must show the failure title.
		sh("umount /system");
		start();
		assertEquals("操作失败", clickAndWaitForResult(R.id.Install));
		assertEquals(boot.getString(R.string.install), button(R.id.Install).getText().toString());
	}

	@Test
	public void installOntoAFullSystemShowsFailure() throws Exception {
		// Shrinking /system to 4k leaves no room for the payload, so the copy fails partway.
		sh("mount -o remount,size=4k /system");
		start();
		assertEquals("操作失败", clickAndWaitForResult(R.id.Install));
	}

	@Test
	public void interruptedWaitOnSuShowsFailure() throws Exception {
		// Covers the interrupt both when installing and, after installByHand, when uninstalling.
		try {
			start();
			assertEquals("操作失败", clickAndWaitForResult(R.id.Install, true));
			installByHand();
			start();
			assertEquals("操作失败", clickAndWaitForResult(R.id.Install, true));
		} finally {
			// Interrupting the wait does not kill su, so leftover child processes are destroyed
			// here.
			ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		}
	}

	@Test
	public void defaultBootModeIsWrittenAndReadBack() throws Exception {
		installByHand();
		start();
		button(R.id.Reboot2bm).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(boot.getString(R.string.default_mode_title), shadowOf(dialog).getTitle().toString());
		// Item 3 is the choice that writes "2nd-init".
		shadowOf(dialog).clickOnItem(3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2nd-init", read("/system/bootmenu/config/default_bootmode.conf").trim());
		assertBootModeLabel(R.string.twoinit);
		start();
		assertBootModeLabel(R.string.twoinit);

		// An unknown mode in the config falls back to the bootmenu label.
		sh("echo sideways > /system/bootmenu/config/default_bootmode.conf");
		start();
		assertBootModeLabel(R.string.bootmenu);
	}

	@Test
	public void bypassToggleWritesTheBypassFile() throws Exception {
		installByHand();
		start();
		ToggleButton toggle = (ToggleButton) button(R.id.toggleButton1);
		toggle.performClick();
		assertEquals("yes", read("/data/.bootmenu_bypass").trim());
		toggle.performClick();
		assertEquals("no", read("/data/.bootmenu_bypass").trim());

		// The toggle's state at launch does not follow this file: with yes written, it still
		// starts unchecked.
		sh("echo yes > /data/.bootmenu_bypass");
		start();
		assertFalse(((ToggleButton) button(R.id.toggleButton1)).isChecked());
	}

	@Test
	public void rebootIsNotedAndStopsAtTheStandIn() throws Exception {
		start();
		button(R.id.Reboot).performClick();
		waitFor(() -> suLog().contains("reboot: noted"));
	}

	@Test
	public void quickRebootKillsSystemServer() throws Exception {
		start();
		button(R.id.QReboot).performClick();
		waitFor(() -> suLog().contains("killall system_server"));
	}

	@Test
	public void rebootToRecoveryWritesTheModeThenReboots() throws Exception {
		installByHand();
		start();
		button(R.id.Reboot2rv).performClick();
		waitFor(() -> suLog().contains("reboot: noted"));
		assertEquals("recovery", read("/cache/default_bootmode.conf").trim());
	}

	private void start() throws InterruptedException {
		boot = Robolectric.buildActivity(Boot.class).setup().get();
		// Polls until busybox is executable, so no test clicks before the assets are ready.
		waitFor(() -> new File(boot.getFilesDir(), "busybox").canExecute());
	}

	/** Puts the bootmenu payload on /system as installed, and leaves /system read-only. */
	private static void installByHand() throws Exception {
		// Extracting the same tar that Boot ships gives the installed layout without running
		// Boot's own install.
		sh("tar xf target/assets/bootmenu.tar -C / && mount -o remount,ro /system");
	}

	private void assertInstalled(boolean installed) {
		assertEquals(boot.getString(installed ? R.string.uninstall : R.string.install),
				button(R.id.Install).getText().toString());
		assertEquals(installed, button(R.id.Reboot2bm).isEnabled());
		assertEquals(installed, button(R.id.Reboot2rv).isEnabled());
		assertEquals(installed, button(R.id.toggleButton1).isEnabled());
	}

	private void assertBootModeLabel(int name) {
		assertEquals(boot.getString(R.string.boot_mode, boot.getString(name)), button(R.id.Reboot2bm).getText().toString());
	}

	/** Clicks a button whose job runs in Boot's thread, and returns the title of the dialog it ends on. */
	private String clickAndWaitForResult(int id) throws Exception {
		return clickAndWaitForResult(id, false);
	}

	private String clickAndWaitForResult(int id, boolean interruptTheWaitOnSu) throws Exception {
		// Remembered so that a dialog already shown by an earlier click is not taken as this
		// click's result.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		if (interruptTheWaitOnSu)
			sh("rm -f /cache/su.log && mkfifo /cache/su.log"); // su waits to write its log, until the test ends it
		button(id).performClick();
		if (interruptTheWaitOnSu) {
			// Interrupts only Boot's thread while it is inside Process, so Boot's wait on su ends
			// in InterruptedException.
			waitFor(() -> threadWaitingOnSu() != null);
			threadWaitingOnSu().interrupt();
			// Removes the fifo so that later commands log to a plain file again.
			sh("rm /cache/su.log");
		}
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog and is up while the job runs, so it is skipped
			// until the final dialog replaces it.
			return latest != before && !(latest instanceof ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Boot's own thread while it waits on su's process, or null. */
	private static Thread threadWaitingOnSu() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			List<StackTraceElement> stack = Arrays.asList(thread.getValue());
			// A thread counts only if its stack holds both a java.lang.Process frame and a frame
			// from a nested class of Boot.
			if (stack.stream().anyMatch(frame -> frame.getClassName().startsWith("java.lang.Process"))
					&& stack.stream().anyMatch(frame -> frame.getClassName().startsWith(Boot.class.getName() + "$")))
				return thread.getKey();
		}
		return null;
	}

	private Button button(int id) {
		return (Button) boot.findViewById(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// Idling before every check runs the main-looper tasks that Boot's thread posted; the 30 s
		// deadline fails the test instead of hanging.
		for (idle(); !done.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static String suLog() {
		try {
			return read("/cache/su.log");
		} catch (Exception e) {
			// A missing log gives an empty string, so waitFor keeps polling instead of throwing.
			return "";
		}
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	private static void sh(String command) throws Exception {
		// The command is the assertion message, and any non-zero exit fails the test.
		assertEquals(command, 0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
	}
}

/*
 * Runs the packaged MIDlet end to end in one emulator session that is started once, so the player,
 * the volume and the loaded video list carry over from test to test. Each step goes through the
 * phone's event thread with `onEventThread`, whether it is a soft-key command via `press` or a
 * list selection via `select`. Afterwards the test polls with `current` or `loads` until the
 * expected screen or track appears, failing after 5 seconds. The player under test is read from
 * the MIDlet's private `player` field through reflection.
 */
package garvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Midlet once in MicroEmulator's headless phone, with two file roots of its own, and works
 * it through its screens and commands as a user would.
 */
public class MidletTest {

	/**
	 * Folder whose subfolders `c` and `e` the listing tests expect to find as the phone's two file
	 * roots.
	 */
	static File roots;
	static Midlet midlet;
	static Display display;
	static List mainList;

	@BeforeClass
	public static void startPhone() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// `user.home` must be set before `Headless.main`, so that the emulator's file system lives
		// in this fresh temporary folder.
		System.setProperty("user.home", home.getPath());
		roots = new File(home, ".microemulator/filesystem");
		write("c/one.mp4", video());
		write("c/sub/two.3gp", video());
		write("e/three.mp4", video());
		// Not a video, so it must stay out of the "Video Name" list that
		// `loadingTwiceListsEachVideoOnce` checks exactly.
		write("c/notes.txt", "no video".getBytes());
		// Using the system class loader makes `garvivel.Midlet` the same class as the one this
		// test sees, so the cast on the next line works. The properties given here are the values
		// that the About screen shows.
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
				"--propertiesjad", "src/main/manifest.mf", "garvivel.Midlet" });
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// Startup finishes on another thread, so this waits for the main list's title rather than
		// reading the display at once.
		mainList = (List) current("Music Video");
	}

	@Before
	public void backToMainList() throws Exception {
		// Puts each test back on the main list, whichever screen the previous test left open.
		display.setCurrent(mainList);
		current("Music Video");
	}

	@Test
	public void startShowsMainListWithItsCommands() throws Exception {
		// The tests use these rows by index: 0 the video names (after a load it shows the track
		// name), 1 play, 2 stop, 3 pause, 4 backward, 5 forward, 6 previous and 7 next.
		assertEquals(8, mainList.size());
		assertEquals("  Next Video", mainList.getString(7));
		assertEquals(Arrays.asList("More free Apps", "Load Videolist", "Set Volume", "About us"), commandLabels());
	}

	@Test
	public void aboutShowsManifestValues() throws Exception {
		press("About us");
		Form about = (Form) current("About");
		String[] shown = new String[about.size()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = ((StringItem) about.get(i)).getText();
		assertEquals(Arrays.asList("Music Video", "1.0.0", "Garvivel", "contact@example.com"), Arrays.asList(shown));
		press("Back");
		current("Music Video");
	}

	@Test
	public void loadingTwiceListsEachVideoOnce() throws Exception {
		// Loading twice must leave as many connections open as before, so each listing has to
		// close what it opens.
		int open = openConnections().size();
		press("Load Videolist");
		press("Load Videolist");
		assertEquals(open, openConnections().size());
		List names = videoNames();
		String[] listed = new String[names.size()];
		for (int i = 0; i < listed.length; i++)
			listed[i] = names.getString(i);
		// The listing order is not fixed, so the names are sorted before they are compared.
		Arrays.sort(listed);
		assertEquals(Arrays.asList("one.mp4", "three.mp4", "two.3gp"), Arrays.asList(listed));
	}

	@Test
	public void choosingLoadsTheTrack() throws Exception {
		load("two.3gp");
		assertEquals("two.3gp", mainList.getString(0));
		assertEquals(Player.PREFETCHED, player().getState());
	}

	@Test
	public void playShowsTheVideoAndBackKeepsItPlaying() throws Exception {
		load("one.mp4");
		play();
		assertEquals(Player.STARTED, player().getState());
	}

	@Test
	public void stopRewindsAndPauseKeepsThePlace() throws Exception {
		load("one.mp4");
		play();
		Thread.sleep(100);
		choose(3);
		long paused = player().getMediaTime();
		// The clock counts microseconds, so after a 100 ms sleep the paused time is at least 100 ×
		// 1000.
		assertTrue(paused >= 100000);
		play();
		assertTrue(player().getMediaTime() >= paused);
		choose(2);
		assertEquals(Player.PREFETCHED, player().getState());
		assertEquals(0, player().getMediaTime());
	}

	@Test
	public void backwardAndForwardStepTwoSecondsWhilePlaying() throws Exception {
		load("one.mp4");
		choose(5);
		// Forward while the track is only loaded leaves the time at 0.
		assertEquals(0, player().getMediaTime());
		play();
		choose(5);
		assertTrue(player().getMediaTime() >= 2000000);
		choose(4);
		choose(4);
		// Starting from just over 2,000,000 µs, two steps back of 2 s each go below 1,000,000.
		assertTrue(player().getMediaTime() < 1000000);
	}

	@Test
	public void volumeGaugeSetsTheLevelOfThisTrackAndTheNext() throws Exception {
		load("one.mp4");
		press("Set Volume");
		Gauge gauge = (Gauge) ((Form) current("Set Volume")).get(0);
		gauge.setValue(5);
		// `setValue` called from code does not reach the listener, so `itemStateChanged` is called
		// by hand. Gauge value 5 is expected to give level 50.
		onEventThread(() -> midlet.itemStateChanged(gauge));
		assertEquals(50, ((VolumeControl) player().getControl("VolumeControl")).getLevel());
		press("Back");
		current("Music Video");
		load("three.mp4");
		assertEquals(50, ((VolumeControl) player().getControl("VolumeControl")).getLevel());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() throws Exception {
		press("Load Videolist");
		List names = videoNames();
		names.setSelectedIndex(1, true);
		// Starting from index 1 leaves a neighbour on each side for next and previous.
		loads(names.getString(1), () -> press("Done"));
		Player chosen = player();
		loads(names.getString(2), () -> choose(7));
		assertEquals(Player.CLOSED, chosen.getState());
		// Next on the last name must not load anything, since previous has to reach index 1 from
		// here. The final previous on index 0 is only checked not to throw.
		choose(7);
		loads(names.getString(1), () -> choose(6));
		loads(names.getString(0), () -> choose(6));
		choose(6);
	}

	@Test
	public void fileGoneAfterListingCannotBeRead() throws Exception {
		File gone = write("e/gone.mp4", video());
		press("Load Videolist");
		// Deleted after the listing but before the pick, so the name is still listed while the
		// file is gone.
		gone.delete();
		assertEquals("Sorry. Cannot read file", failureOf("gone.mp4"));
	}

	@Test
	public void mp4HoldingNoVideoIsNotSupported() throws Exception {
		File bad = write("e/bad.mp4", "no video".getBytes());
		press("Load Videolist");
		try {
			assertEquals("Sorry. File type not supported", failureOf("bad.mp4"));
		} finally {
			// Removed even when the assertion fails, so later listings see exactly three videos.
			bad.delete();
		}
	}

	/**
	 * Picks name, expects the error alert, dismisses it with OK, and returns the alert's text.
	 */
	static String failureOf(String name) throws Exception {
		pick(name);
		Alert alert = (Alert) current("Something went wrong:(");
		press("OK");
		return alert.getString();
	}

	static byte[] video() {
		// 64 bytes with "ftypisom" at offset 4, so bytes 4 to 7 read "ftyp", the only check the
		// player makes.
		byte[] data = new byte[64];
		System.arraycopy("ftypisom".getBytes(), 0, data, 4, 8);
		return data;
	}

	static File write(String path, byte[] data) throws Exception {
		File file = new File(roots, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * Unlike `Runnable`, a step may throw checked exceptions.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Loads the list and chooses name in "Video Name". */
	static void load(String name) throws Exception {
		press("Load Videolist");
		loads(name, () -> pick(name));
	}

	/** Takes the step and waits until readNoise has loaded name and the main list is back. */
	static void loads(String name, Step step) throws Exception {
		Player before = player();
		step.run();
		long end = System.currentTimeMillis() + 5000;
		// Waits for both a new player object and a track path ending in "/" plus name. The slash
		// keeps "bone.mp4" from matching "one.mp4".
		while (player() == before || !midlet.getCurrentTrack().endsWith("/" + name)) {
			assertTrue("not loaded: " + name, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// Empty on purpose: it blocks until no other thread holds the MIDlet's monitor.
		synchronized (midlet) {
		}
		// Queued behind the calls already handed to `callSerially`, so this returns only after
		// they have run.
		onEventThread(() -> {});
		current("Music Video");
	}

	static void pick(String name) throws Exception {
		List names = videoNames();
		for (int i = 0; i < names.size(); i++)
			if (names.getString(i).equals(name))
				select(names, i);
	}

	static List videoNames() throws Exception {
		choose(0);
		return (List) current("Video Name");
	}

	/** Plays from the main list, then goes back to it from the video screen. */
	static void play() throws Exception {
		choose(1);
		current("mira Video");
		press("Back");
		current("Music Video");
	}

	static Player player() throws Exception {
		return (Player) field(midlet, "player");
	}

	/** The file connections that MicroEmulator holds open for the MIDlet. */
	static java.util.List openConnections() throws Exception {
		// Opens and closes a throwaway connection only to reach, through its `notifyClosed` field,
		// the emulator's shared list of open connections.
		Connection probe = Connector.open("file:///c/");
		probe.close();
		return (java.util.List) field(field(probe, "notifyClosed"), "openConnection");
	}

	static Object field(Object owner, String name) throws Exception {
		// `getDeclaredField` looks at the object's own class only, not at its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static ArrayList commandLabels() {
		ArrayList labels = new ArrayList();
		for (Enumeration e = access().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
			labels.add(((CommandUI) e.nextElement()).getCommand().getLabel());
		return labels;
	}

	/** Gives the command labelled so on the current screen, as the phone's soft keys do. */
	static void press(String label) throws Exception {
		Displayable screen = display.getCurrent();
		// The index into the labels is the same index into `getCommandsUI`, which the next lines
		// use.
		int i = commandLabels().indexOf(label);
		assertTrue("no command " + label + " on " + screen.getTitle(), i >= 0);
		CommandUI command = (CommandUI) access().getCurrentUI().getCommandsUI().elementAt(i);
		// The screen is captured before the call, so the command goes to the screen that was shown
		// when it was pressed.
		onEventThread(() -> access().commandAction(command.getCommand(), screen));
	}

	static void choose(int row) throws Exception {
		select(mainList, row);
	}

	static void select(List list, int row) throws Exception {
		list.setSelectedIndex(row, true);
		// Sends `SELECT_COMMAND` to the MIDlet directly, after setting the selection, as a tap on
		// a row would.
		onEventThread(() -> midlet.commandAction(List.SELECT_COMMAND, list));
	}

	/** Runs action on the phone's event thread, and fails with what it throws there. */
	static void onEventThread(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Holder array, because the lambda can only capture effectively final variables. Errors
		// such as failed assertions are not caught here; they are not rethrown to the test, though
		// `finally` still releases the latch.
		RuntimeException[] thrown = new RuntimeException[1];
		display.callSerially(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				thrown[0] = e;
			} finally {
				done.countDown();
			}
		});
		// No timeout: a stalled event thread blocks the test indefinitely.
		done.await();
		if (thrown[0] != null)
			throw thrown[0];
	}

	static Displayable current(String title) throws Exception {
		// Polls every 10 ms for up to 5 seconds, then fails and names the missing title.
		long end = System.currentTimeMillis() + 5000;
		while (display.getCurrent() == null || !title.equals(display.getCurrent().getTitle())) {
			assertTrue("not shown: " + title, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return display.getCurrent();
	}
}

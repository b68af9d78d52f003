/*
 * Stand-in for the phone's JSR-135 video player, a device and renderer that MicroEmulator does not
 * have. It takes MP4/3GP data only ("ftyp" at bytes 4 to 7), walks the player states, tells its
 * listeners, runs a media clock in microseconds while started and keeps the volume level. It
 * draws no picture, and takes its display mode only once.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class VideoPlayer implements Player, VolumeControl, VideoControl {

	private final InputStream stream;
	private final String contentType;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long mediaTime;
	private long startedAt;
	private int level = 100;
	private boolean muted;
	private boolean displayed;

	VideoPlayer(InputStream stream, String contentType) {
		this.stream = stream;
		this.contentType = contentType;
	}

	public void realize() throws MediaException {
		if (state != UNREALIZED)
			return;
		byte[] head = new byte[8];
		try {
			new DataInputStream(stream).readFully(head);
			stream.close();
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		if (!"ftyp".equals(new String(head, 4, 4)))
			throw new MediaException("Not an MP4/3GP file");
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			startedAt = System.currentTimeMillis();
			state = STARTED;
			tell(PlayerListener.STARTED);
		}
	}

	public void stop() {
		if (state == STARTED) {
			mediaTime = getMediaTime();
			state = PREFETCHED;
			tell(PlayerListener.STOPPED);
		}
	}

	private void tell(String event) {
		for (int i = 0; i < listeners.size(); i++)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, new Long(mediaTime));
	}

	/**
	 * Accepted in any state. The JSR-135 Player throws `IllegalStateException` when the player is
	 * unrealized or closed.
	 */
	public long setMediaTime(long now) {
		mediaTime = now < 0 ? 0 : now;
		startedAt = System.currentTimeMillis();
		return mediaTime;
	}

	public long getMediaTime() {
		if (state != STARTED)
			return mediaTime;
		return mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
	}

	public int getState() {
		return state;
	}

	public void deallocate() {
	}

	/**
	 * Only the state changes here. Listeners get no CLOSED event, unlike the JSR-135 Player.
	 */
	public void close() {
		state = CLOSED;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return contentType;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VolumeControl") || type.endsWith("VideoControl") ? this : null;
	}

	/**
	 * Stores any value as given. The JSR-135 `VolumeControl` clamps the level to the range 0 to
	 * 100.
	 */
	public int setLevel(int level) {
		return this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public Object initDisplayMode(int mode, Object arg) {
		if (displayed)
			throw new IllegalStateException("display mode already set");
		displayed = true;
		return null;
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
	}

	public void setVisible(boolean visible) {
	}
}

/*
 * Stand-in for the phone's JSR-135 Manager, ahead of MicroEmulator's own (audio only) on the
 * emulator's classpath: createPlayer hands back the video player stand-in.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		// A null stream passes here; JSR-135 throws.
		return new VideoPlayer(stream, type);
	}
}

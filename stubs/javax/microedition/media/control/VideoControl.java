/*
 * Stand-in for the phone's JSR-135 VideoControl, which MicroEmulator does not have; only the
 * members that the app uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	/**
	 * Lacks USE_GUI_PRIMITIVE, which JSR-135 defines.
	 */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);
}

/*
 * Stand-in for VservManager of the Vserv ad SDK, which the app carries in its own package. An ad
 * service is not rebuilt here: it shows no ad and fetches nothing. showAtStart switches the app
 * into its main phase and showAtEnd ends the MIDlet.
 */
package garvivel;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

	public static boolean startMainApp;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		Midlet main = (Midlet) midlet;
		main.constructorMainApp();
		main.startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}

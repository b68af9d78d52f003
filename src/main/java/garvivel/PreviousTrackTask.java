/*
 * Runs readNoise with the track path fixed at construction; Midlet starts it on a thread for
 * Previous Video.
 */
package garvivel;

final class PreviousTrackTask implements Runnable{

	private final String trackName;

    private final Midlet midlet;     

    
    PreviousTrackTask(Midlet m, String title) {
            midlet = m;
            trackName = title;
    }
    
    public final void run() {
            midlet.readNoise(trackName);
    }

}

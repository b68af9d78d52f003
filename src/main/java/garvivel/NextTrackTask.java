/*
 * Runs readNoise with the track path fixed at construction; Midlet starts it on a new thread for
 * Next Video.
 */
package garvivel;

final class NextTrackTask implements Runnable {

	 private final String trackName;

     private final Midlet midlet;     

     
     NextTrackTask(Midlet m, String title) {
             midlet = m;
             trackName = title;
     }
     
     public final void run() {
             midlet.readNoise(trackName);
     }

}

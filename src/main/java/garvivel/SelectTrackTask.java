/*
 * Loads whatever path the static select title holds when it runs, not when it was created.
 */
package garvivel;

final class SelectTrackTask implements Runnable{

	private final Midlet midlet;     

	 SelectTrackTask(Midlet m) {
	         midlet = m;
	 }
              
     public final void run() {
    	 midlet.readNoise(Midlet.getSelectVideoTitle());
     }

}

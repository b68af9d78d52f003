/*
 * Blank canvas used as the target of direct video display; paint draws nothing itself.
 */
package garvivel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class VideoCanvas extends Canvas {

        VideoCanvas(Midlet m) {
                
        }
        
        public final void paint(Graphics g) {
        }
}

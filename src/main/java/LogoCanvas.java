/*
 * A full-screen canvas that fills the background white and centres one of two logo images, loaded
 * from resources only when the requested variant changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends Canvas {
    
    private Image image;
    private boolean imageVariant = false;
    
    //picks one of two logos
    public final void setImageVariant(boolean big) {
        // A load happens only when nothing is loaded or the variant differs. A failed load keeps
        // the earlier image, or none.
        if (image == null || imageVariant != big) {
            try {
                if (big) {
                    image = Image.createImage("/d/s");
                } else {
                    image = Image.createImage("/d/t");
                }
            } catch (Exception ex) {
            }
            imageVariant = big;
        }
    }
    
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // With no image loaded, only the white background is drawn.
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, 
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}

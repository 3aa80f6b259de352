/*
 * Loads the fallback album cover once, when the class is first used, and hands the same Image to
 * every caller.
 */
package melodia.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ResourcePreloader {

    protected static Image defaultCoverArt;

    static {
        // This blank 10x10 transparent image stays in place if reading the resource fails.
        defaultCoverArt = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        try {
            defaultCoverArt = ImageIO.read(ResourcePreloader.class.getResource(
                    "/melodia/player/gui/resources/unknown-album.png"));
        } catch (IOException ex) {
            System.err.println("Error loading resources");
        }
    }

    public static Image getDefaultCoverArt() {
        return defaultCoverArt;
    }
}

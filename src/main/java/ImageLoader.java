/*
 * Loads bundled images through the default AWT toolkit, from the images folder found on the
 * classpath relative to ImageLoader.
 */
import java.awt.Image;
import java.awt.Toolkit;

public final class ImageLoader {
	private static ImageLoader instance = new ImageLoader();

	public static final Image loadImage(final String path) {
		return Toolkit.getDefaultToolkit().getImage(instance.getClass().getResource("images/" + path));
	}
}

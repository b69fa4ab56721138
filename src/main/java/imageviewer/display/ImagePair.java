package imageviewer.display;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * One cine frame rendered ahead by ImageBufferer: the zoomed image and its pixels drawn into a
 * BufferedImage, ready to paint.
 */
public class ImagePair {

  private RenderedImage renderedImage = null;
  private BufferedImage bufferedImage = null;

  /**
   * Both references are kept as given, without copies; either may be null.
   */
  public ImagePair (RenderedImage rendered, BufferedImage buffered) {
    renderedImage = rendered;
    bufferedImage = buffered;
  }

  public RenderedImage getRenderedImage () {
    return renderedImage;
  }

  public BufferedImage getBufferedImage () {
    return bufferedImage;
  }
}

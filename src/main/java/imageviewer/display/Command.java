package imageviewer.display;

/**
 * An image position (x, y, z), as ImagePanel.getImageParameters gives it for offset sync.
 */
public class Command {

  private double x = 0;
  private double y = 0;
  private double z = 0;

  /**
   * The values are fixed at construction, and no setters exist.
   */
  public Command (double posX, double posY, double posZ) {
    x = posX;
    y = posY;
    z = posZ;
  }

  public double getX () {
    return x;
  }

  public double getY () {
    return y;
  }

  public double getZ () {
    return z;
  }
}

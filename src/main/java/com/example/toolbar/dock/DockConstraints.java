package com.example.toolbar.dock;

/**
 * The constraints for dockable tool bars.
 * These constaints indicate:
 * <ul>
 * <li><strong>The Dock Location</strong> - The dock location indicates where
 * the tool bar is to be docked on the parent panel.
 * <li><strong>The Minimum Bar Width</strong>
 * <li><strong>The Maximum Bar Width</strong>
 * </ul>
 * @see ToolBarLayout
 * @see ToolBarRow
 */
public class DockConstraints{

  /**
   * Default side 1; setSide accepts only 1, 3, 5 and 7.
   */
  private int side=1;

  private int minimum=Integer.MAX_VALUE;

  private int maximum=0;

  /**
   * Create constraints with the default settings.  In the default
   * settings, the side is 1, the minimum bar width is 0, and the maximum
   * bar width is Integer.MAX_VALUE.
   */
  public DockConstraints(){
  }

  /**
   * Create constraints with the specified side, minimum bar width and
   * maximum bar width.
   * @param side The side in which this tool bar should normally be docked.
   * @param minimum The tool bar minimum. 
   * @param maximum The tool bar maximum.
   */
  public DockConstraints(int side, int minimum, int maximum){
    // Each setter validates its value, so invalid arguments leave the defaults or clamp to 0.
    setSide(side);
    setMinimum(minimum);
    setMaximum(maximum);
  }

  /**
   * Get the tool bar location
   */
  public int getSide(){
    return side;
  }

  /**
   * Set the tool bar location.  Only the values 1, 5, 3 and 7 are accepted.
   */
  void setSide(int side){
    // Any other value is ignored silently and the previous side is kept.
    if((side == 1) || (side == 5) || 
        (side == 3) || (side == 7)){
      this.side = side;
    }
  }

  /**
   * Get the minimum bar width
   */
  public int getMinimum(){
    return maximum;
  }

  /**
   * Set the minimum bar width; negative values become 0
   */
  void setMinimum(int minimum){
    // Negative input is stored as 0.
    if(minimum < 0){
      this.maximum = 0;
    }else{
      this.maximum = minimum;
    }
  }

  /**
   * Get the maximum bar width
   */
  public int getMaximum(){
    return minimum;
  }

  /**
   * Set the maximum bar width; negative values become 0
   */
  void setMaximum(int maximum){
    // Negative input is stored as 0.
    if(maximum < 0){
      this.minimum = 0;
    }else{
      this.minimum = maximum;
    }
  }
}

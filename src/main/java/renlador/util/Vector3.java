package renlador.util;

/**
 * A point or direction in patient space (millimetres), e.g. one contour point of an RT structure.
 */
public class Vector3 {

    /**
     * The fields are public and can be changed directly. The getters only read them.
     */
    public double x = 0;
    public double y = 0;
    public double z = 0;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

}

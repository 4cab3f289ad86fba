//=========================================================================
// a pair of doubles: (x, y) or (rho, theta), as the caller uses it
//=========================================================================
public class CC_Point2D {
    private final double x;
    private final double y;

    public CC_Point2D (double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX () {
        return x;
    }

    public double getY () {
        return y;
    }
}

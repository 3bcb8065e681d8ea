/*
 * Immutable three-component vector. The Vector4 constructor converts homogeneous coordinates by
 * dividing by w, so (2, 4, 6, 2) becomes (1, 2, 3), and a w of 0 yields infinite or NaN
 * components.
 */
package app.geometry;

public class Vector3 extends Vector implements Cloneable {

    public final static Vector3 ZERO = new Vector3(0.0f, 0.0f, 0.0f);

    public final float x;
    public final float y;
    public final float z;

    /**
     * Constructor of a Vector. (x,y,z)
     */
    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector4 v) {
        this.x = v.x / v.w;
        this.y = v.y / v.w;
        this.z = v.z / v.w;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

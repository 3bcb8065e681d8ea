package app.geometry;

/**
 * Homogeneous result of Matrix4.transform. Convert it back with new Vector3(v).
 */
public class Vector4 extends Vector {

    public final float x, y, z, w;

    /**
     * Constructor of a homogeneous Vector. (x,y,z,w)
     */
    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

}

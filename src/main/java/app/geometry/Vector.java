package app.geometry;

/**
 * <code>Vector</code> class is the base of the geometry vectors.
 */
public abstract class Vector {

    /**
     * Common base for Vector3 and Vector4; it declares no shared members.
     */
    protected Vector() {
    }

}

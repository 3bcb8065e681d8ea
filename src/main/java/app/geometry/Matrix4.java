/*
 * Holds a 4x4 transform in sixteen final fields and applies it to 3D points; the geometry code
 * passes world-to-camera and camera-to-world matrices, and transpose derives one from the other.
 * Every operation returns a new object and no method writes a field after construction.
 */
package app.geometry;

import java.security.InvalidParameterException;

/**
 * Immutable 4x4 float matrix stored row-major: m01 is row 0, column 1.
 */
public class Matrix4 {

    private static final Matrix4 identity = new Matrix4(new float[]{
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1});

    public final float m00, m01, m02, m03;
    public final float m10, m11, m12, m13;
    public final float m20, m21, m22, m23;
    public final float m30, m31, m32, m33;

    public Matrix4(float[] matrix) {
        if (matrix.length == 16) {
            this.m00 = matrix[0];
            this.m01 = matrix[1];
            this.m02 = matrix[2];
            this.m03 = matrix[3];
            this.m10 = matrix[4];
            this.m11 = matrix[5];
            this.m12 = matrix[6];
            this.m13 = matrix[7];
            this.m20 = matrix[8];
            this.m21 = matrix[9];
            this.m22 = matrix[10];
            this.m23 = matrix[11];
            this.m30 = matrix[12];
            this.m31 = matrix[13];
            this.m32 = matrix[14];
            this.m33 = matrix[15];
        } else if (matrix.length == 9) {
            this.m00 = matrix[0];
            this.m01 = matrix[1];
            this.m02 = matrix[2];
            this.m03 = 0.0F;
            this.m10 = matrix[3];
            this.m11 = matrix[4];
            this.m12 = matrix[5];
            this.m13 = 0.0F;
            this.m20 = matrix[6];
            this.m21 = matrix[7];
            this.m22 = matrix[8];
            this.m23 = 0.0F;
            this.m30 = 0.0F;
            this.m31 = 0.0F;
            this.m32 = 0.0F;
            this.m33 = 1.0F;
        } else {
            // Any other length, 0 included, fails here before a field is set.
            throw new InvalidParameterException("Unable to generate a matrix from array of length " + matrix.length);
        }
    }

    /**
     * Transforms Vector by this matrix.
     */
    public Vector4 transform(Vector3 v) {
        // Treats v as a point with w = 1, so m03, m13 and m23 act as translation. For example, the
        // identity maps (1,2,3) to (1,2,3,1).
        float mx = m00 * v.x;
        mx += m01 * v.y;
        mx += m02 * v.z;
        mx += m03;
        float my = m10 * v.x;
        my += m11 * v.y;
        my += m12 * v.z;
        my += m13;
        float mz = m20 * v.x;
        mz += m21 * v.y;
        mz += m22 * v.z;
        mz += m23;
        // mw is the homogeneous coordinate; with the bottom row (0, 0, 0, 1), as every nine-value
        // matrix has, it is always 1.
        float mw = m30 * v.x;
        mw += m31 * v.y;
        mw += m32 * v.z;
        mw += m33;
        return new Vector4(mx, my, mz, mw);
    }

    /**
     * Transpose this matrix.
     */
    public Matrix4 transpose() {
        // The transpose equals the inverse only for a pure rotation; Orientation.getInverseMatrix
        // depends on that.
        return new Matrix4(new float[]{
                m00, m10, m20, m30, m01, m11, m21, m31, m02, m12, m22, m32, m03, m13, m23, m33});
    }
}

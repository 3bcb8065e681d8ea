/*
 * Holds a device orientation as azimuth, pitch and roll in radians. A rotation matrix is either
 * supplied or built lazily from the three angles. The inverse is cached as its transpose, which
 * works because the matrix is a pure rotation. The fields are public, so replacing rotationMatrix
 * after getInverseMatrix has run leaves the cached inverse stale.
 */
package app.capture;

import app.geometry.Matrix4;

public class Orientation implements Cloneable {


  public final float azimuth;
  public final float pitch;
  public final float roll;
  public Matrix4 rotationMatrix;
  public Matrix4 inverseMatrix;

  public Orientation(float[] orientation) {
    this.azimuth = orientation[0];
    this.pitch = orientation[1];
    this.roll = orientation[2];
  }

  public Orientation(float[] orientation, float[] matrix) {
    this(orientation);
    this.rotationMatrix = new Matrix4(matrix);
  }

  public Matrix4 getRotationMatrix() {
    if (this.rotationMatrix == null) {
      rotationMatrix = generateMatrix(this.azimuth, this.pitch, this.roll);
    }
    return rotationMatrix;
  }

  /**
   * Fills the rotation into the upper-left 3×3 block and leaves the rest as identity. With all
   * three angles zero, entries 0, 5, 10 and 15 are 1 and every other entry is 0.
   */
  private Matrix4 generateMatrix(float azimuth, float pitch, float roll) {
    float[] matrix = new float[16];

    // Transformation sequence by azimuth, pitch and roll
    matrix[0] = (float) (Math.cos(azimuth) * Math.cos(roll) - Math.sin(azimuth) * Math.sin(roll) * Math.sin(pitch));
    matrix[1] = (float) (Math.sin(azimuth) * Math.cos(pitch));
    matrix[2] = (float) (Math.cos(azimuth) * Math.sin(roll) + Math.sin(azimuth) * Math.cos(roll) * Math.sin(pitch));
    matrix[3] = 0.0f;
    matrix[4] = (float) (-Math.sin(azimuth) * Math.cos(roll) - Math.cos(azimuth) * Math.sin(roll) * Math.sin(pitch));
    matrix[5] = (float) (Math.cos(azimuth) * Math.cos(pitch));
    matrix[6] = (float) (-Math.sin(azimuth) * Math.sin(roll) + Math.cos(azimuth) * Math.cos(roll) * Math.sin(pitch));
    matrix[7] = 0.0f;
    matrix[8] = (float) (-Math.sin(roll) * Math.cos(pitch));
    matrix[9] = (float) (-Math.sin(pitch));
    matrix[10] = (float) (Math.cos(pitch) * Math.cos(roll));
    matrix[11] = 0.0f;
    matrix[12] = 0.0f;
    matrix[13] = 0.0f;
    matrix[14] = 0.0f;
    matrix[15] = 1.0f;

    return new Matrix4(matrix);
  }

  public Matrix4 getInverseMatrix() {
    if (this.inverseMatrix == null) {
      this.inverseMatrix = getRotationMatrix().transpose();
    }
    return inverseMatrix;
  }

  public String toString() {
    return "Orientation{" +
        "azimuth=" + Math.toDegrees(azimuth) % 360 +
        ", pitch=" + Math.toDegrees(pitch) % 360 +
        ", roll=" + Math.toDegrees(roll) % 360 +
        '}';
  }

}

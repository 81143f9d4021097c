/*
 * Stand-in for the native ADAS detector's output type, which can't be had here. It holds what the
 * step was given: acceleration, linear acceleration, gyro and GPS.
 */
package adas.swig;

public class DetectorOutput {
    public final double[] acc;
    public final double[] linear_acc;
    public final double[] gyro;
    public final double[] gps;

    public DetectorOutput(double[] acc, double[] linear_acc, double[] gyro, double[] gps) {
        this.acc = acc;
        this.linear_acc = linear_acc;
        this.gyro = gyro;
        this.gps = gps;
    }
}

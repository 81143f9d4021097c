/*
 * Stand-in for the native ADAS detector's SWIG JNI module, which can't be had here. A real build
 * replaces stubs/java with that module. It detects nothing: it records that the detector is started
 * and hands back what each step was given.
 */
package adas.swig;

public class swig_adas {
    /** True between adas_jni_init and adas_jni_exit. */
    public static volatile boolean started;

    public static void adas_jni_init() {
        started = true;
    }

    public static void adas_jni_exit() {
        started = false;
    }

    /** Copies the four buffers, which the caller rewrites in place on later steps. */
    public static DetectorOutput process_step(double[] acc, double[] linear_acc, double[] gyro, double[] gps) {
        return new DetectorOutput(acc.clone(), linear_acc.clone(), gyro.clone(), gps.clone());
    }
}

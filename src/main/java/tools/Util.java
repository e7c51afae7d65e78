/*
 * Reads and writes one object per file with Java serialization, and converts float arrays to
 * double arrays and back, one element at a time.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Util {

    /**
     * Deserializes the first object in the file at path. On IOException or ClassNotFoundException
     * the stack trace is printed and null is returned, so a caller's cast yields null instead of
     * an exception.
     */
    public static Object load(String path) {
        Object o = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            o = in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        return o;
    }

    /**
     * Writes o as one serialized object and replaces the file's contents. A write failure is only
     * printed, so the caller is not told.
     */
    public static void save(Object o, File file) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(o);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static float[] doubleToFloat(double[] x) {
        float[] y = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            // The narrowing cast rounds to the nearest float, and magnitudes beyond float range
            // become infinity.
            y[i] = (float) x[i];
        }
        return y;
    }

    public static double[] floatToDouble(float[] x) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i];
        }
        return y;
    }

    /**
     * Each row is converted on its own, so ragged arrays keep their row lengths.
     */
    public static double[][] floatToDouble(float[][] x) {
        double[][] y = new double[x.length][];
        for (int i = 0; i < x.length; i++) {
            y[i] = floatToDouble(x[i]);
        }
        return y;
    }
}

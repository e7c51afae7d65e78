/*
 * Runs the program's main job and its SVM train and predict steps on generated data, passing the
 * data as serialized files in the working directory. The outputs are then read back or captured
 * from standard output, and the files are deleted. The feature test expects 110 z-scored features
 * for each of four epochs, plus a two-row scaling table. The SVM test uses two well-separated
 * labelled clusters and requires the last printed number to exceed 99.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

/** The program's own jobs, run in the working directory as tools.Tests runs them. */
public class TestsTest {

    @Test
    public void mainWritesStandardisedFeaturesAndTheirScaling() {
        Random random = new Random(1);
        float[] x = new float[4 * 3000];
        for (int i = 0; i < x.length; i++) {
            // i / 3000 is integer division, so epoch e holds a tone of 8 + e Hz at 100 Hz plus
            // noise, which makes the epochs differ.
            x[i] = (float) (30 * Math.sin(2 * Math.PI * (8 + i / 3000) * i / 100.0) + 10 * random.nextGaussian());
        }
        // Files of these names in the working directory are overwritten and then deleted at the
        // end.
        Util.save(x, new File("in_computeFeatures_tf.jo"));

        Tests.main(new String[0]);

        double[][] y = (double[][]) Util.load("out_features.jo");
        double[][] scaling = (double[][]) Util.load("out_features_scaling.jo");
        assertEquals(4, y.length);
        assertEquals(110, y[0].length);
        // Over the four epochs, each feature column must have mean 0 and standard deviation 1.
        assertArrayEquals(new double[110], Math2.colMean(y), 1e-9);
        for (double std : Math2.colStandardDeviation(y)) {
            assertEquals(1, std, 1e-9);
        }
        assertEquals(2, scaling.length);
        assertEquals(110, scaling[0].length);
        // Every value in the second scaling row must be positive.
        for (double std : scaling[1]) {
            assertTrue(std > 0);
        }
        for (String name : new String[]{"in_computeFeatures_tf.jo", "out_features.jo", "out_features_scaling.jo"}) {
            new File(name).delete();
        }
    }

    @Test
    public void svmTrainedOnHalfPredictsTheOtherHalf() {
        Random random = new Random(2);
        double[] labels = new double[20000];
        double[][] features = new double[20000][3];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = random.nextBoolean() ? 1 : 2;
            for (int j = 0; j < 3; j++) {
                // Label 1 centres every feature at −2 and label 2 at +2, with a spread of 0.5. The
                // classes are 4 apart, eight standard deviations, so near-perfect prediction is
                // expected.
                features[i][j] = (labels[i] == 1 ? -2 : 2) + 0.5 * random.nextGaussian();
            }
        }
        Util.save(labels, new File("in_labels.jo"));
        Util.save(features, new File("out_features.jo"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so its last whitespace-separated token can be parsed. The
        // finally block restores System.out even if training or prediction throws.
        System.setOut(new PrintStream(printed));
        try {
            Tests.test_svmtrain();
            Tests.test_svmpredict();
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().trim().split("\\s+");
        assertTrue(Double.parseDouble(lines[lines.length - 1]) > 99);
        for (String name : new String[]{"in_labels.jo", "out_features.jo", "[model]SVM_Fz"}) {
            // Asserting that each delete succeeds also requires the model file [model]SVM_Fz to
            // have been written.
            assertTrue(new File(name).delete());
        }
    }
}

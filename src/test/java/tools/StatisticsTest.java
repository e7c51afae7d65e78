/*
 * Checks z-scoring, column z-scoring, lag embedding and a small neural network loaded from a
 * serialized file against values worked out by hand.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void zscoreColZscoreAndEmbed() {
        double s = Math.sqrt(1.25);
        // 1, 2, 3, 4 has mean 2.5 and population variance 1.25, so the deviations are divided by
        // sqrt(1.25), not by the sample standard deviation.
        assertArrayEquals(new double[]{-1.5 / s, -0.5 / s, 0.5 / s, 1.5 / s}, Math2.zscore(new double[]{1, 2, 3, 4}), 1e-12);

        double[][] y = {{1, 10}, {3, 30}};
        Math2.colZscore(y);
        assertArrayEquals(new double[]{-1, -1}, y[0], 1e-12);
        assertArrayEquals(new double[]{1, 1}, y[1], 1e-12);

        double[][] e = Math2.embed(new double[]{1, 2, 3, 4, 5}, 3, 2);
        assertEquals(1, e.length);
        // Embedding five values with 3 and 2 must give one row, newest first, stepping back two:
        // {5, 3, 1}.
        assertArrayEquals(new double[]{5, 3, 1}, e[0], 0);
    }

    @Test
    public void neuralNetworkMatchesHandComputation() throws Exception {
        File file = File.createTempFile("ann", ".jo");
        file.deleteOnExit();
        // By the hand computation below, these are hidden weights, output weights, hidden biases,
        // output bias, input minima and input maxima, in that order.
        Util.save(new Object[]{new double[][]{{1, -1}, {0.5, 2}}, new double[][]{{1, 1}},
            new double[]{0.1, -0.2}, new double[]{0.3}, new double[]{0, 0}, new double[]{2, 4}}, file);
        // inputs mapped to [-1, 1]: (2 * x - (xmin + xmax)) / (xmax - xmin)
        double u = (2 * 1.5 - 2) / 2.0, v = (2 * 1 - 4) / 4.0;
        double h1 = Math.tanh(u - v + 0.1), h2 = Math.tanh(0.5 * u + 2 * v - 0.2);
        // The output tanh is mapped from [−1, 1] onto [0, 1].
        double expected = (Math.tanh(h1 + h2 + 0.3) + 1) / 2;
        assertArrayEquals(new double[]{expected}, new NeuralNetworks(file.getPath()).net(new double[]{1.5, 1}), 1e-12);
    }
}

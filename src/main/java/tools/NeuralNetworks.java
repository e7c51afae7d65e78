/*
 * Evaluates a two-layer tanh network loaded from a file that holds weights, biases and per-input
 * ranges. The constructor precomputes the input scaling terms and the output buffers. net scales
 * an input into [-1, 1], applies both layers, and maps the result into [0, 1]. The buffers x, out1
 * and out2 are reused by every call.
 */
package tools;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

public class NeuralNetworks {

    final DenseMatrix64F Winput, Wlayer,biasInput,biasLayer, xmin, xmax;
    DenseMatrix64F out1,out2,B,A,x;

    public NeuralNetworks(String path) {
        // Expects an Object[] with six entries in this order: input weights, layer weights, the
        // two bias vectors, then the per-input minima and maxima.
        Object[] annDefinition = (Object[]) Util.load(path);
        double Winput[][] = (double[][]) annDefinition[0];
        double Wlayer[][]=(double[][]) annDefinition[1];
        double biasInput[]= (double[]) annDefinition[2];
        double biasLayer[] = (double[]) annDefinition[3];
        double xmin[] = (double[]) annDefinition[4];
        double xmax[] = (double[]) annDefinition[5];
        this.Winput=new DenseMatrix64F(Winput);
        this.Wlayer= new DenseMatrix64F(Wlayer);
        this.biasInput = DenseMatrix64F.wrap(biasInput.length, 1, biasInput);
        this.biasLayer = DenseMatrix64F.wrap(biasLayer.length, 1, biasLayer);
        this.xmin = DenseMatrix64F.wrap(xmin.length, 1, xmin);
        this.xmax = DenseMatrix64F.wrap(xmax.length, 1, xmax);
        this.out1 = new DenseMatrix64F(this.biasInput.numRows, 1);
        this.out2 = new DenseMatrix64F(this.biasLayer.numRows, 1);
        // B = xmin + xmax and A = xmax - xmin are the terms mapForward uses.
        this.B=new DenseMatrix64F(this.xmin);
        CommonOps.add(this.xmin, this.xmax, this.B);
        this.A=new DenseMatrix64F(this.xmin);
        CommonOps.subtract(this.xmax, this.xmin,this.A);
        this.x = new DenseMatrix64F(this.Winput.numCols, 1);
    }

    public double[] net(double[] input) {
        // The clone keeps the caller's array unchanged by the in-place scaling; the input length
        // must match Winput's column count.
        x.data = input.clone();
        mapForward(x);
        CommonOps.mult(Winput, x, out1);
        CommonOps.addEquals(out1, biasInput);

        for (int i = 0; i < out1.data.length; i++) {
            out1.data[i] = Math.tanh(out1.data[i]);
        }

        CommonOps.mult(Wlayer, out1, out2);
        CommonOps.addEquals(out2, biasLayer);
        for (int i = 0; i < out2.data.length; i++) {
            out2.data[i] = Math.tanh(out2.data[i]);
        }
        mapOutput(out2);
        // Returns out2's own array, which the next call overwrites.
        return out2.data;
    }

    /**
     * Computes (2x - (xmin + xmax)) / (xmax - xmin): with xmin 0 and xmax 10, x = 5 maps to 0 and
     * x = 10 maps to 1.
     */
    private void mapForward(DenseMatrix64F x) {
        CommonOps.scale(2, x);
        CommonOps.subtractEquals(x, B);
        CommonOps.elementDiv(x, A);
    }

    /**
     * Maps the tanh range (-1, 1) to (0, 1) as (y + 1) / 2.
     */
    private void mapOutput(DenseMatrix64F x) {
        CommonOps.add(x, 1.0);
        CommonOps.divide(x, 2.0);
    }

}

/*
 * Hand-run test routines that load serialized arrays through Util, pass them through Signal or
 * Entropies, and save or print the results. main runs only the epoch feature extraction. Its saved
 * feature file feeds test_svmtrain, which fits an RBF SVM on the first 10000 epochs, and
 * test_svmpredict, which scores the 10000 that follow. The other routines drive the STFT, window,
 * entropy and wavelet code on synthetic or loaded data.
 */
package tools;

import com.google.common.primitives.Doubles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class Tests {
    
    public static void main(String[] args) { 
        test_computeFeatures_tf();
        System.out.println("done");
    }
    
    /**
     * Takes a flat signal cut into 3000-sample epochs, and any trailing partial epoch is dropped:
     * 9500 samples give 3 epochs. The column mean and deviation are taken before colZscore, so the
     * saved scaling describes the raw features and the same normalisation can be applied to new
     * data.
     */
    public static void test_computeFeatures_tf() {
        float[] x = (float[]) Util.load("in_computeFeatures_tf.jo");
        int nepochs = x.length/3000;
        double[][] y = Util.floatToDouble(Signal.computeFeatures(Util.floatToDouble(x), nepochs));
        double[] mean = Math2.colMean(y);
        double[] std = Math2.colStandardDeviation(y);
        Math2.colZscore(y);
        double[][] scaling = {mean,std};
        Util.save(scaling, new File("out_features_scaling.jo"));
        Util.save(y, new File("out_features.jo"));
    }
    
    /**
     * Uses only the first 3000 loaded samples, one epoch, widened to double.
     */
    public static void test_wavedecomposition() {
        double[] y = new double[3000];
        float[] x = (float[]) Util.load("test.jo");
        
        for (int i=0;i<y.length;i++) {
            y[i] = x[i];
        }
        
        Entropies.wavedecomposition(y);
    }
    
    /**
     * Input is 3000 uniform random samples in [0,1).
     */
    public static void test_wavewpentropy() {
        double[] y = new double[3000];
        for (int i=0;i<y.length;i++) {
            y[i] = Math.random();
        }
        
        Entropies.wavewpentropy(y, 6, 1);
    }
    
    /**
     * For each recording, every channel is high-pass filtered in place with stopband 0.1 Hz and
     * passband 0.3 Hz at 100 Hz. Each channel is then split into 3000-sample epochs and their
     * Entropies features are computed in parallel. featureList ends with one float[][] per
     * channel, in channel order, and the elapsed time printed is in milliseconds.
     */
    public static void test_computeFeatures() {
        long startTime = System.nanoTime();
        List<String> recordingNames = Arrays.asList("0101","0201","0302","0402","0501","0602","0701","0802","0902","1001","1101","1201","1301","1402","1501","1602","1702","1802","1901","2002");
        
        for (int k=0;k<recordingNames.size();k++) {
             double[][] data = Util.floatToDouble((float[][]) Util.load("D:\\Data\\Alex\\2013\\"+recordingNames.get(k)+".jo"));
            int nepochs = data[0].length/3000;
            ArrayList featureList = new ArrayList();
            
            for (int i=0; i< data.length; i++) {
               Signal.highpass(data[i], 0.1, 0.3, 100);
               System.out.println(i);
            }
            
            for (int j=0; j<data.length;j++) {
                double[] data1 = data[j];
                
                List<double[]> list = IntStream.range(0, nepochs).parallel()
                    .mapToObj(i1 -> Doubles.asList(data1).subList(i1*3000, (i1+1) * 3000)) 
                    .map(e -> Entropies.computeFeatures(Util.doubleToFloat(Doubles.toArray(e))))
                    .collect(Collectors.toList());
                
                float[][] temp = new float[list.size()][];
                for (int i=0;i<list.size();i++) {
                    temp[i] = Util.doubleToFloat(list.get(i));
                }
                featureList.add(temp);
                System.out.println(j);
            }
            
            Util.save(featureList, new File("D:\\Data\\Alex\\2013\\"+recordingNames.get(k)+"_features.jo"));
        }
        
        System.out.println("Elapsed time: "+(System.nanoTime() - startTime)/1e6);
    }

    /**
     * Each loaded row yields 100 averaged log-power values (wlen 200).
     */
    public static void test_logAbsStft_withMatlab() {
        float[][] x = (float[][]) Util.load("test.jo");
        int wlen = 200;
        int noutput = 100;
        x = Signal.logAbsStft(x, wlen, noutput);
        Util.save(x,new File("test2.jo"));
    }

    public static void test_hanning() {
        int n = 10;
        Signal.hanning(n);
    }

    /**
     * Periodic test input 1..6,0 repeating; with 100 samples, wlen 10 and noutput 20 the hop is
     * (100-10+1)/20 = 4, so frames start at 0, 4, ... 76.
     */
    public static void test_stft() {
        float[] signal = new float[100];

        for (int i=0;i<signal.length;i++) {
            signal[i] = (i+1)%7;
        }

        int noutput = 20;
        int wlen = 10;
        float[][] stft = new float[noutput][wlen];

        Signal.stft(signal,wlen,noutput,stft);
    }

    public static void test_stft_withMatlab() {
        float[] x = (float[]) Util.load("in_stft_withMatlab.jo");
        
        int noutput = 100;
        int wlen = 200;
        float[][] stft = new float[noutput][wlen];

        Signal.stft(x,wlen,noutput,stft);
        Util.save(stft,new File("out_stft_withMatlab.jo"));
    }

    /**
     * Same input as test_stft, followed by the conversion to power.
     */
    public static void test_absstft() {
        float[] signal = new float[100];

        for (int i=0;i<signal.length;i++) {
            signal[i] = (i+1)%7;
        }

        int noutput = 20;
        int wlen = 10;
        float[][] stft = new float[noutput][wlen];

        Signal.stft(signal,wlen,noutput,stft);
        Signal.absstft(stft);
    }

    /**
     * Returns wlen/2 = 5 averaged log-power values for the periodic input.
     */
    public static void test_logAbsStft() {
        float[] signal = new float[100];

        for (int i=0;i<signal.length;i++) {
            signal[i] = (i+1)%7;
        }

        int noutput = 20;
        int wlen = 10;
        float[][] stft = new float[noutput][wlen];

        Signal.logAbsStft(signal,wlen,noutput,stft);
    }

    /**
     * Load test: 1000 rows of 3000 random samples through the shared-buffer overload.
     */
    public static void test_logAbsStft_largeArray() {
        float[][] signal = new float[1000][3000];

        for (int i=0;i<signal.length;i++) {
            for (int j=0;j<signal[0].length;j++) {
                signal[i][j] = (float) Math.random();
            }
        }

        int noutput = 100;
        int wlen = 200;
        Signal.logAbsStft(signal,wlen,noutput);
    }

    /**
     * Each row gets its own buffer because stft writes its output in place; the list holds 1000
     * spectra.
     */
    public static ArrayList test_stft_largeArray() {
        float[][] signal = new float[1000][3000];

        for (int i=0;i<signal.length;i++) {
            for (int j=0;j<signal[0].length;j++) {
                signal[i][j] = (float) Math.random();
            }
        }

        int noutput = 100;
        int wlen = 200;
        ArrayList<float[][]> output = new ArrayList<>();

        for (int i=0;i<signal.length;i++) {
            float[][] stft = new float[noutput][wlen];
            Signal.stft(signal[i],wlen,noutput,stft);
            output.add(stft);
        }
        return output;
    }

    /**
     * Trains on the first N rows; arraycopy copies the row references, not the rows themselves.
     */
    public static void test_svmtrain() {
        double[] labels1 = (double[]) Util.load("in_labels.jo");
        double[][] features1 = (double[][]) Util.load("out_features.jo");

        // Train on the first N samples
        int N = 10000;
        double[] labels = new double[N];
        System.arraycopy(labels1, 0, labels, 0, N);
        double[][] features = new double[N][];
        
        System.arraycopy(features1, 0, features, 0, N);

        int nSamples = labels.length;
        int nFeatures = features[0].length;

        svm_problem prob = new svm_problem();
        prob.y = labels;
        prob.l = labels.length;
        prob.x = new svm_node[nSamples][nFeatures];

        for (int i = 0; i < nSamples; i++) {
            for (int j = 0; j < nFeatures; j++) {
                svm_node node = new svm_node();
                // Feature indices start at 0, and the prediction code builds its nodes the same
                // way so the two match.
                node.index = j;
                node.value = features[i][j];
                prob.x[i][j] = node;
            }
        }

        prob.y = labels;
        svm_parameter param = new svm_parameter();

        // The RBF kernel width is scaled to the feature count. probability=1 makes the model store
        // what svm_predict_probability needs, and cache_size is in megabytes.
        param.gamma = 1.0/nFeatures;
        param.C = 3;
        param.svm_type = svm_parameter.C_SVC;
        param.kernel_type = svm_parameter.RBF;
        param.cache_size = 20000;
        param.eps = 1e-3;
        param.probability = 1;
        svm_model model = svm.svm_train(prob, param); // learning
        String modelName = "[model]SVM_Fz";

        try {
            svm.svm_save_model(modelName, model); // save svm model
        } catch (IOException e) {
            System.err.println("Error occured during saving the svm model!");
            e.printStackTrace();
        }
    }

    /**
     * Scores the model on rows N..2N-1, so the input files need at least 20000 entries. A
     * prediction counts as correct only when it equals the label exactly, and the printed accuracy
     * is a percentage.
     */
    public static void test_svmpredict() {
        svm_model model = null;
        String loadModelName = "[model]SVM_Fz";
        double[] labels1 = (double[]) Util.load("in_labels.jo");
        double[][] features1 = (double[][]) Util.load("out_features.jo");

        // Test on the N samples following the training set
        int N = 10000;
        double[] test_labels = new double[N];
        System.arraycopy(labels1, N, test_labels, 0, N);
        double[][] features = new double[N][];
        System.arraycopy(features1, N, features, 0, N);

        int nSamples = features.length;
        int nFeatures = features[0].length;

        svm_node[][] nodes = new svm_node[nSamples][nFeatures];

        for (int i = 0; i < nSamples; i++) {
            for (int j = 0; j < nFeatures; j++) {
                svm_node node = new svm_node();
                node.index = j;
                node.value = features[i][j];
                nodes[i][j] = node;
            }
        }

        try {
            model = svm.svm_load_model(loadModelName);
        } catch (IOException e) {
            System.err.println("Error occured during loading the svm model!");
            e.printStackTrace();
        }

        // One slot per class; it is overwritten for every sample and not kept.
        double[] prob_estimates = new double[svm.svm_get_nr_class(model)];
        double[] target = new double[N];

        for (int i = 0; i < nodes.length; i++) {
            target[i] = svm.svm_predict_probability(model, nodes[i], prob_estimates);
        }

        int totalCorrect = 0;
        for (int i = 0; i < target.length; i++) {
            if (target[i] == test_labels[i]) {
                totalCorrect++;
            }
        }

        double accuracy = 100.0 * totalCorrect / test_labels.length;
        System.out.println(accuracy);
    }
}

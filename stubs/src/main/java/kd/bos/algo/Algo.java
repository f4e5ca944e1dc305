// Stand-in for the host platform's API (kd.bos): opens a scope for DataSet work.
package kd.bos.algo;

public final class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}

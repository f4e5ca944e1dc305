// Stand-in for the host platform's API (kd.bos): a scope for DataSet work; the stand-in's data sets hold nothing to free.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}

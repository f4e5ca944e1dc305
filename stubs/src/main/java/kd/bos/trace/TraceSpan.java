// Stand-in for the host platform's API (kd.bos): a trace span that does nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}

// Stand-in for the host platform's API (kd.bos): tracing is off, spans do nothing.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String group, String name) {
        return new TraceSpan();
    }
}

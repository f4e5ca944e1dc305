// Stand-in for the host platform's API (kd.bos): an out-parameter holder.
package kd.bos.entity.formula;

public class OutValue<T> {

    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}

// Stand-in for the host platform (kd.bos): a value passed out through a parameter.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}

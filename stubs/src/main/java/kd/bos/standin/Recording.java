// Stand-in for the host platform (kd.bos): what records the calls a plug-in makes on the host.
package kd.bos.standin;

public interface Recording {
    void record(String call);
}

// Stand-in for the host platform (kd.bos): opens transactions.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(null);
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    /** Runs outside any transaction; nothing written in it is rolled back with an outer one. */
    public static TXHandle notSupported() {
        return new TXHandle(null);
    }

    public static TXHandle required() {
        return new TXHandle(null);
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}

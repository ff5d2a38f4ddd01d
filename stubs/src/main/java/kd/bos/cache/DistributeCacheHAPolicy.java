// Stand-in for the host platform (kd.bos): how a distributed cache region is kept (this host keeps all in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean keepAlive;
    private final boolean shared;

    public DistributeCacheHAPolicy(boolean keepAlive, boolean shared) {
        this.keepAlive = keepAlive;
        this.shared = shared;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isShared() {
        return shared;
    }
}

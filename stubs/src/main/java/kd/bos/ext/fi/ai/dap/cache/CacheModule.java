// Stand-in for the host platform (kd.bos.ext): the modules of the accounting integration that keep
// values in the distributed cache, each in a region of its own.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheModule {
    GenerateVoucherTaskProcess
}

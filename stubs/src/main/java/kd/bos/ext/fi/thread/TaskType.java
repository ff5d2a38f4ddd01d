// Stand-in for the host platform (kd.bos.ext): the kinds of background tasks of the finance apps.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FAH_MASTER_DATA_VALIDATE,
    FEA_EXPORT_TASK
}

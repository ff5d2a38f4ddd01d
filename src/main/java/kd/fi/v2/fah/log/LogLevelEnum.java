package kd.fi.v2.fah.log;

/**
 * The level of a line of a background task's log.
 */
public enum LogLevelEnum {
    Info,
    Warn,
    Error
}

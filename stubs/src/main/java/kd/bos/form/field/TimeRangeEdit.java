// Stand-in for the host platform (kd.bos): the edit control of a time range, bound to a start and an end field.
package kd.bos.form.field;

public class TimeRangeEdit extends RangeEdit {
}

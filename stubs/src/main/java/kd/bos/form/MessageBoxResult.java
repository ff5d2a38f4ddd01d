// Stand-in for the host platform (kd.bos): the button a user pressed on a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK;

    public int getValue() {
        return ordinal();
    }
}

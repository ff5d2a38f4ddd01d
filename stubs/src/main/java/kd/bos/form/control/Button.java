// Stand-in for the host platform (kd.bos): a button control; clicks reach its click listeners.
package kd.bos.form.control;

public class Button extends Control {
}

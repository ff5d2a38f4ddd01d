// Stand-in for the host platform (kd.bos): the edit control of the type field of a multi-type base data field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}

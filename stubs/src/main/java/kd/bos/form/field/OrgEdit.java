// Stand-in for the host platform (kd.bos): the edit control of an organization field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}

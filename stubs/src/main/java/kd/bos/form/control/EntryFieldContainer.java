// Stand-in for the host platform (kd.bos): a container of fields within an entry grid's row.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryFieldContainer extends Container {
}

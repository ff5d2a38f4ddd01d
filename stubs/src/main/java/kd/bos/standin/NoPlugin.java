// Stand-in for the host platform (kd.bos): the plug-in of a page that has none of the project's,
// for scenarios whose steps call public methods ("call") that other apps or the host's import use.
package kd.bos.standin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class NoPlugin extends AbstractFormPlugin {
}

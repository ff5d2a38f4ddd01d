// Stand-in for the host platform (kd.bos): the save operation; the runner runs a "save" key as one.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save() {
        setOperateKey("save");
    }
}

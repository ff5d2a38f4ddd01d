// Stand-in for the host platform (kd.bos): an operation run from a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate() {
    }

    public FormOperate(String operateKey) {
        setOperateKey(operateKey);
    }
}

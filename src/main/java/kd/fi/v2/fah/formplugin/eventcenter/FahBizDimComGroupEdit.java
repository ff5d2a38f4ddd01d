/*
 * Dialog that edits a group's number and name, opened in new mode when the custom parameter
 * "param" is "btnnew" and otherwise prefilled for an edit. Existing groups arrive in "groupCache"
 * as a Base64-serialized list of (id, (number, name)) pairs, and edit mode fills the form from the
 * pair whose id equals "nodeId". Saving checks the fields, takes the id from nodeId or from a new
 * sequence, returns a Base64-serialized (id, (number, name)) pair to the parent, and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.utils.StringUtils;

public class FahBizDimComGroupEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String param = (String) getView().getFormShowParameter().getCustomParam("param");
        // In new mode the form starts empty.
        if ("btnnew".equals(param)) {
            return;
        }
        String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
        String groupCache = (String) getView().getFormShowParameter().getCustomParam("groupCache");
        // When nodeId is set and is not "root", it must parse as a long and groupCache must hold
        // the list; the matching pair fills number and name, and number is locked so an edit
        // cannot change it.
        if (StringUtils.isNotEmpty(nodeId) && !"root".equals(nodeId)) {
            List<PairTuple<Long, PairTuple<String, String>>> list = (List) SerializationUtils.deSerializeFromBase64(groupCache);
            for (PairTuple<Long, PairTuple<String, String>> pairTuple : list) {
                if (pairTuple.getKey().equals(Long.parseLong((nodeId)))) {
                    this.getModel().setValue("number", pairTuple.getValue().getKey());
                    this.getModel().setValue("name", pairTuple.getValue().getValue());
                    this.getView().setEnable(false, "number");
                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsave");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnsave".equals(((Control) evt.getSource()).getKey())) {
            String number = (String) this.getModel().getValue("number");
            String name = (String) this.getModel().getValue("name");
            // 非空校验
            if (StringUtils.isEmpty(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不允许为空。", "FahBizDimComGroupEdit_01", "fi-ai-formplugin"));
                return;
            }
            if (StringUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("名称不允许为空。", "FahBizDimComGroupEdit_02", "fi-ai-formplugin"));
                return;
            }
            // 长度校验
            if (number.length() > 30) {
                this.getView().showTipNotification(ResManager.loadKDString("编码长度不允许超过30。", "FahBizDimComGroupEdit_03", "fi-ai-formplugin"));
                return;
            }
            if (name.length() > 50) {
                this.getView().showTipNotification(ResManager.loadKDString("名称长度不允许超过50。", "FahBizDimComGroupEdit_04", "fi-ai-formplugin"));
                return;
            }

            String groupCache = (String) getView().getFormShowParameter().getCustomParam("groupCache");
            String param = (String) getView().getFormShowParameter().getCustomParam("param");

            // 唯一性校验
            if (StringUtils.isNotEmpty(groupCache) && "btnnew".equals(param)) {
                List<PairTuple<Long, PairTuple<String, String>>> list = (List) SerializationUtils.deSerializeFromBase64(groupCache);
                for (PairTuple<Long, PairTuple<String, String>> pairTuple : list) {
                    if (pairTuple.getValue().getKey().equals(number)) {
                        this.getView().showTipNotification(
                                String.format(ResManager.loadKDString("编码【%1s】已存在，请重新输入。", "FahBizDimComGroupEdit_05", "fi-ai-formplugin"), number));
                        return;
                    }
                }
            }

            // 数据id获取
            Long id;
            // An edit reuses the node's id; any other param value, including none, draws a new id.
            if ("btnedit".equals(param)) {
                String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
                id = Long.parseLong(nodeId);
            } else {
                SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
                // 按目标表取一个新序列号
                id = sReader.getSequences(new Long[1], "fah_biz_dimgroup", 1)[0];
            }

            PairTuple<String, String> tuple = new PairTuple<>(number, name);
            PairTuple<Long, PairTuple<String, String>> pairTuple = new PairTuple<>(id, tuple);
            // The returned string has the same (id, (number, name)) shape as the entries in
            // groupCache.
            getView().returnDataToParent(SerializationUtils.serializeToBase64(pairTuple));
            getView().close();
        }
    }
}

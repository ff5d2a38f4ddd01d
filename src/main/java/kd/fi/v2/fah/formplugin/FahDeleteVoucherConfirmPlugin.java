/*
 * Confirmation popup shown after a delete-voucher operation: it reads the serialized operation
 * result, source ids and entity name passed in by the caller, writes a success and failure summary
 * into a title label, and shows up to four error messages in their own labels. The more label and
 * the check button each open a modal child form with the same parameters. When either child
 * closes, closedCallBack passes the child's return data to this form's parent and closes this
 * popup, so the result travels back to the original caller.
 */
package kd.fi.v2.fah.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 提示弹窗
 *
 */
public class FahDeleteVoucherConfirmPlugin extends AbstractFormPlugin {

    /**
     * Both controls are handled in click(), which tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Label more = this.getControl("more");
        more.addClickListener(this);

        Button check = this.getControl("check");
        check.addClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // All three params arrive as serialized strings; if any is missing, nothing is filled in
        // and the labels keep their design-time text.
        Object opresult = this.getView().getFormShowParameter().getCustomParam("opresult");
        Object sourceId = this.getView().getFormShowParameter().getCustomParam("sourceId");
        Object entityname = this.getView().getFormShowParameter().getCustomParam("entityname");

        if(opresult==null || sourceId==null || entityname==null )
            return;

        // The result is rebuilt with the OperationResult entity type so its success ids and error
        // info can be read.
        OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString((String)opresult, OrmUtils.getDataEntityType(OperationResult.class));
        Set<Long> srcIds = SerializationUtils.fromJsonString((String)sourceId, Set.class);
        String billType = (String)entityname;

        buildOperateResult(opResult, billType, srcIds);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        if(key.equals("more")){
            showMoreErrorInfo();
        } else if(key.equals("check")){
            showMoreBill();
        }

    }

    /**
     * 打开操作结果列表
     */
    private void showMoreErrorInfo(){

        // The child form gets the original params unchanged so it can rebuild the same result on
        // its own.
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("ai_showoperateionresult");
        formShow.setCustomParam("opresult", this.getView().getFormShowParameter().getCustomParam("opresult"));
        formShow.setCustomParam("sourceId", this.getView().getFormShowParameter().getCustomParam("sourceId"));
        formShow.setCustomParam("entityname", this.getView().getFormShowParameter().getCustomParam("entityname"));
        formShow.getCustomParams().put("pageid",this.getView().getFormShowParameter().getCustomParam("pageid"));
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id equals the child form id, which is what closedCallBack matches
        // on.
        formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(),"ai_showoperateionresult"));
        this.getView().showForm(formShow);
    }

    /**
     * 打开明细列表-用于单据字段
     */
    private void showMoreBill(){

        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("ai_deletevoucher_billlist");
        formShow.setCustomParam("opresult", this.getView().getFormShowParameter().getCustomParam("opresult"));
        formShow.setCustomParam("sourceId", this.getView().getFormShowParameter().getCustomParam("sourceId"));
        formShow.setCustomParam("entityname", this.getView().getFormShowParameter().getCustomParam("entityname"));
        formShow.getCustomParams().put("pageid",this.getView().getFormShowParameter().getCustomParam("pageid"));
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(),"ai_deletevoucher_billlist"));
        this.getView().showForm(formShow);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Any other action id is ignored and this popup stays open.
        if(key.equals("ai_deletevoucher_billlist") || key.equals("ai_showoperateionresult")) {
            Object returnData = closedCallBackEvent.getReturnData();
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /**
     * 构建错误信息
     * @param opResult 操作结果
     * @param billType 单据类型
     * @param srcIds 操作源id
     */
    private void buildOperateResult(OperationResult opResult, String billType, Set<Long> srcIds){

        List<Object> successPkIds = opResult.getSuccessPkIds();

        // The failure count is derived rather than counted: 10 source ids and 7 success ids give
        // 10 - 7 = 3 failures, whatever the number of error entries.
        int succSize = successPkIds.size();

        //全部待处理数据
        int allSize = srcIds.size();

        //失败条数
        int errorSize = allSize - succSize;

        //标题栏
        Label labelap = this.getControl("labelap");
        labelap.setText(genErrorLabelap(allSize, succSize, errorSize));

        List<IOperateInfo> errorInfo = opResult.getAllErrorOrValidateInfo();

        int dataSize = 0;

        // dataSize is raised before the limit check, so the first four messages fill labelap1 to
        // labelap4; a fifth message makes dataSize 5 and stops the loop, none of the hide branches
        // below match, and the more link stays visible.
        for(IOperateInfo error:errorInfo ) {
            dataSize = dataSize+1;
            String key = "labelap" + dataSize;

            if(dataSize > 4) {
                break;
            }

            Label lab = this.getControl(key);
            lab.setText(error.getMessage());
        }

        // Labels beyond the number of shown messages are hidden; for example 2 messages hide
        // labelap3, labelap4 and the more link, while exactly 4 hide only the more link.
        if(dataSize == 1) {
            this.getView().setVisible(false, "labelap2", "labelap3", "labelap4", "more");
        }

        if(dataSize == 2) {
            this.getView().setVisible(false, "labelap3", "labelap4", "more");
        }

        if(dataSize == 3) {
            this.getView().setVisible(false, "labelap4", "more");
        }

        if(dataSize == 4) {
            this.getView().setVisible(false, "more");
        }
    }

    /**
     * 构建错误描述
     * @param allSize   全部待处理数据。
     * @param succSize     处理成功
     * @param errorSize      处理失败
     * @return  读取字符串描述
     */
    private String genErrorLabelap(int allSize, int succSize, int errorSize){

        // The positional placeholders take total, success and failure in that order, so 10, 7 and
        // 3 fill the sentence in that sequence.
        return String.format(ResManager.loadKDString("共%1$s条单据，删除凭证成功%2$s条，失败%3$s条。", "FahDeleteVoucherConfirmPlugin_1", "fi-ai-formplugin", new Object[0]), allSize, succSize, errorSize);
    }

}

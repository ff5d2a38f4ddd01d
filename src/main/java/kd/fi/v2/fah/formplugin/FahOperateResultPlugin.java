/*
 * Result popup that lists each failed item and each successful id of a delete-voucher operation as
 * rows of an entry grid. afterCreateNewData reads the serialized result passed in by the caller
 * and fills the rows, failures first and then successes. The btnok button opens the bill detail
 * list as a modal form; when it closes, its return data is passed to this form's parent and this
 * popup closes.
 */
package kd.fi.v2.fah.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 操作失败，显示错误的单据编号。
 *
 */
public class FahOperateResultPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button check = this.getControl("btnok");
        check.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object opresult = this.getView().getFormShowParameter().getCustomParam("opresult");
        Object sourceId = this.getView().getFormShowParameter().getCustomParam("sourceId");
        Object entityname = this.getView().getFormShowParameter().getCustomParam("entityname");

        // If any of the three params is missing, the grid stays empty.
        if(opresult==null || sourceId==null || entityname==null )
            return;

        OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString((String)opresult, OrmUtils.getDataEntityType(OperationResult.class));
        Set<Long> srcIds = SerializationUtils.fromJsonString((String)sourceId, Set.class);
        String billType = (String)entityname;

        buildOperateResult(opResult, billType, srcIds);

    }

    private void buildOperateResult(OperationResult opResult, String billType, Set<Long> srcIds){

        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();

        // Bill numbers keyed by primary key; the success rows below look up their text here.
        Map<Object, String> billNos = opResult.getBillNos();

        List<Object> successPkIds = opResult.getSuccessPkIds();

        // One row is made per error plus one per success id, so 2 errors and 3 successes give 5
        // rows; i walks entryseq across both loops, so together they must fill exactly that many
        // rows.
        int[] entryseq = this.getModel().batchCreateNewEntryRow("entryentity", allErrorOrValidateInfo.size() + successPkIds.size());
        int i = 0;
        //失败
        String errorStatus = ResManager.loadKDString("失败", "FahOperateResultPlugin_1", "fi-ai-formplugin", new Object[0]);
        //删除凭证
        String deleteVoucher = ResManager.loadKDString("删除凭证", "FahOperateResultPlugin_2", "fi-ai-formplugin", new Object[0]);
        //删除成功
        String succVoucher = ResManager.loadKDString("删除成功", "FahOperateResultPlugin_3", "fi-ai-formplugin", new Object[0]);
        //成功
        String succStatus = ResManager.loadKDString("成功", "FahOperateResultPlugin_4", "fi-ai-formplugin", new Object[0]);


        // Error rows take their title and message from the operate info, with the localized
        // failure status.
        for(IOperateInfo error : allErrorOrValidateInfo){
            this.getModel().setValue("info", error.getTitle(), entryseq[i]);
            this.getModel().setValue("status", errorStatus, entryseq[i]);
            this.getModel().setValue("error", error.getMessage(), entryseq[i]);
            i++;
        }

        for(Object id : successPkIds) {
            this.getModel().setValue("info", deleteVoucher, entryseq[i]);
            this.getModel().setValue("status", succStatus, entryseq[i]);
            // The text is the bill number for the id followed by the success text; if the result
            // holds no number for that id, the text begins with null.
            this.getModel().setValue("error", billNos.get(id) + ":" + succVoucher, entryseq[i]);
            i++;
        }
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        if(key.equals("btnok")){
            // Opens the bill detail list, the same form the delete confirmation popup opens with
            // its check button.
            showMoreBill();
        }
    }

    private void showMoreBill(){

        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("ai_deletevoucher_billlist");
        formShow.setCustomParam("opresult", this.getView().getFormShowParameter().getCustomParam("opresult"));
        formShow.setCustomParam("sourceId", this.getView().getFormShowParameter().getCustomParam("sourceId"));
        formShow.setCustomParam("entityname", this.getView().getFormShowParameter().getCustomParam("entityname"));
        formShow.getCustomParams().put("pageid",this.getView().getFormShowParameter().getCustomParam("pageid"));
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // The action id equals the child form id, which closedCallBack matches.
        formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(),"ai_deletevoucher_billlist"));
        this.getView().showForm(formShow);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Only the bill list callback is handled, so the return data is forwarded to the parent
        // and this popup closes.
        if(key.equals("ai_deletevoucher_billlist")) {
            Object returnData = closedCallBackEvent.getReturnData();

            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

}

/*
 * Feeds an account mapping type list from a MapTypeListDataProvider and shows that provider's
 * error after binding. It prepares exported rows by filling export-only fields, and opens the
 * template connection view from a toolbar item.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class AccountMapTypeList extends AbstractListPlugin {

  /**
   * The same provider instance is handed to the list at creation and read in afterBindData, which
   * is how its error message reaches the view.
   */
  private MapTypeListDataProvider provider = new MapTypeListDataProvider();

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    super.beforeCreateListDataProvider(args);
    args.setListDataProvider(provider);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    String errMsg = provider.getErrMsg();
    if (StringUtils.isNotEmpty(errMsg)) {
      this.getView().showErrorNotification(errMsg);
    }
  }

  @Override
  public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    super.afterQueryOfExport(e);
    DynamicObject[] queryVals = e.getQueryValues();
    for (DynamicObject queryVal : queryVals) {
      DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("entryentity");
      DynamicObjectCollection factorImportEntity = queryVal.getDynamicObjectCollection("factorimport");
      // For each entry row, copies the account field's accounttable into accfieldtable, spreads
      // bdinfoimport into a new factorimport row, then clears bdinfoimport.
      for (DynamicObject entryRow : entryEntity) {
        // 科目字段
        DynamicObject accField = entryRow.getDynamicObject("accfield");
        if (accField != null) {
          entryRow.set("accfieldtable", accField.getDynamicObject("accounttable"));
        }

        // 往factor赋值
        String bdInfoImport = entryRow.getString("bdinfoimport");
        if (!StringUtils.isEmpty(bdInfoImport)) {
          DynamicObject factorRow = factorImportEntity.addNew();
          // 求得factor成对数
          int size = factorRow.getDynamicObjectType().getProperties().size() / 2;
          String[] bdInfoImportRow = bdInfoImport.split(",");
          for (int i = 0, count = Math.min(size, bdInfoImportRow.length); i < count; ++i) {
            // bdinfoimport is read as comma-separated "number:value" pairs; e.g. "A:1,B" sets
            // factornumber1=A, factorvalue1=1 and factornumber2=B with no value.
            String[] factor = bdInfoImportRow[i].split(":");
            int index = i + 1;
            factorRow.set("factornumber" + index, factor[0]);
            if (factor.length > 1) {
              factorRow.set("factorvalue" + index, factor[1]);
            }
          }
        }

        // 清空临时字段
        entryRow.set("bdinfoimport", null);
      }
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String key = evt.getItemKey();
    if ("tbltemplateconnect".equals(key)) {
      TemplateConnectUtil templateUtil = new TemplateConnectUtil();
      templateUtil.showTemplateConnectEditView(this.getView(), this.getModel());
    }
  }
}

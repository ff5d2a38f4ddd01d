/*
 * Upgrades the voucher template rows in t_ai_vchtemplate whose fxml is not empty. Each template's
 * fxml is deserialized and four summary columns are rewritten from it: accounting org set, voucher
 * date, voucher type and business date descriptions. All rows are read first and then written in a
 * single batch update. Afterwards the multilang system parameter is set to true and its cached
 * entry is removed.
 */
package kd.fi.ai.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 将凭证模板旧数据兼容升级到多语言
 * 
 */
public class VchTemplateMultiLangUtil {

	private static Log logger=LogFactory.getLog(VchTemplateMultiLangUtil.class);
	
	public static boolean upgradeVchTemplateMultiLang(IDataModel model, IFormView view) {
		logger.info("start upgradeVchTemplateMultiLang...");
		String querySql="select fid,fxml,facctorgid,"
				+ " fvoucherdatedesc, fvchtypedesc, fbizdatedesc from t_ai_vchtemplate ";
		List<Object[]> params = new LinkedList<>();
		
		// The DataSet is closed by try-with-resources before any update runs.
		try (DataSet queryDataSet = DB.queryDataSet(VchTemplateMultiLangUtil.class.getName(), FAHCommonConstant.AI, querySql);){
			Iterator<Row> iterator = queryDataSet.iterator();
			while(iterator.hasNext()) {
				Row row = iterator.next();
				String fxml = row.getString("fxml");
				// Templates with empty fxml get no update and keep their current columns.
				if(StringUtils.isEmpty(fxml)) {
					continue;
				}
				
				// Slots follow the update's placeholders: 0 facctorgid, 1 fvoucherdatedesc, 2
				// fvchtypedesc, 3 fbizdatedesc, 4 fid.
				Object[] param = new Object[5];
				VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(fxml, null);
				
				// 适用组织
				param[0] = vchTemplate.getAcctOrgSet();
				
				// 凭证类型
				VchTplVoucherTypes vchTypesSet = vchTemplate.getVchTypesSet();
				if(null!=vchTypesSet) {
					// Voucher group ids are joined with "/"; e.g. ids 7 and 9 give "7/9/", trimmed
					// to "7/9". The 500 limit is checked before the trailing slash is removed, and
					// an empty or longer string keeps the old fvchtypedesc.
					StringBuilder sb = new StringBuilder();
					List<VchTplVoucherType> items = vchTypesSet.getItems();
					for (VchTplVoucherType item : items) {
						sb.append(item.getVchGrpId()).append("/");
					}
					if(sb.length()>0 && sb.length()<500) {
						sb.delete(sb.length()-1, sb.length());
						param[2]=sb.toString();
					}else {
						param[2]=row.getString("fvchtypedesc");
					}
				}else {
					param[2]=row.getString("fvchtypedesc");
				}
				
				// 业务日期
				VchExpireDate bizDateSet = vchTemplate.getBizDateSet2();
				if(null!=bizDateSet) {
					List<VchFormulaFilterSetRow> items = bizDateSet.getItems();
					// Each business date row becomes a map of its expression's ExprTran,
					// Expression and Description, in that key order, and the list is stored as
					// JSON. An empty list, or JSON of 500 characters or more, keeps the old
					// fbizdatedesc.
					List<Map<String, String>> list = new LinkedList<>();
					for (VchFormulaFilterSetRow item : items) {
						Map<String, String> map = new LinkedHashMap<>();
						VchTplExpression fieldExp = item.getFieldExp();
						map.put("ExprTran", fieldExp.getExprTran());
						map.put("Expression", fieldExp.getExpression());
						map.put("Description", fieldExp.getDescription().toString());
						list.add(map);
					}
					if(!list.isEmpty()) {
						String dateStr = SerializationUtils.toJsonString(list);
						if(dateStr.length()<500) {
							param[3]=dateStr;
						}else {
							param[3]=row.getString("fbizdatedesc");
						}
					}else {
						param[3]=row.getString("fbizdatedesc");
					}
				}else {
					param[3]=row.getString("fbizdatedesc");
				}
				
				// 凭证日期
				VchExpireDate vchDateSet = vchTemplate.getVchDateSet2();
				if(null!=vchDateSet) {
					List<VchFormulaFilterSetRow> items = vchDateSet.getItems();
					List<Map<String, String>> list = new LinkedList<>();
					for (VchFormulaFilterSetRow item : items) {
						Map<String, String> map = new LinkedHashMap<>();
						VchTplExpression fieldExp = item.getFieldExp();
						map.put("ExprTran", fieldExp.getExprTran());
						map.put("Expression", fieldExp.getExpression());
						map.put("Description", fieldExp.getDescription().toString());
						list.add(map);
					}
					if(!list.isEmpty()) {
						String dateStr = SerializationUtils.toJsonString(list);
						if(dateStr.length()<500) {
							param[1]=dateStr;
						}else {
							param[1]=row.getString("fvoucherdatedesc");
						}
					}else {
						param[1]=row.getString("fvoucherdatedesc");
					}
				}else{
					param[1]=row.getString("fvoucherdatedesc");
				}
				
				param[4] = row.get("fid");
				params.add(param);
			}
		}
		
		// When there is no template to update, the system parameter stays as it is and false is
		// returned.
		if(params.isEmpty()) {
			return false;
		}
		
		String sql = "update t_ai_vchtemplate set facctorgid = ?, fvoucherdatedesc = ?, fvchtypedesc = ?, fbizdatedesc = ? where fid = ?";
		DB.executeBatch(FAHCommonConstant.AI, sql, params);
		// The flag is set only after the batch update has run, and its cached entry is then
		// dropped.
		String sysParamSql = "update t_ai_sysparam set fvalue = 'true' where fkey = 'ai.dap.vchtemplate.multilang'";
		DB.execute(FAHCommonConstant.AI, sysParamSql);
		SysParamConfig.removeCache("ai.dap.vchtemplate.multilang");
		logger.info("end upgradeVchTemplateMultiLang...");
		return true;
	}
	
}

package kd.fi.ai.formplugin;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * Voucher template edit form plugin.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	private Log logger = LogFactory.getLog(VchTemplateEdit.class);

	private Boolean IsPropertyChanged = Boolean.TRUE;

	/**
	 * Resets every description/value pair of the row, sets the currency to the book currency
	 * placeholder and applies a default fixed rate of 1.
	 */
	private void clearData(int row) {
		try {
			this.getModel().setValue("faccountdesc", "", row);
			this.getModel().setValue("faccounts", "", row);
			this.getModel().setValue("fexplanationdesc", "", row);
			this.getModel().setValue("fexplanation", "", row);
			this.getModel().setValue("fasstdesc", "", row);
			this.getModel().setValue("fassts", "", row);
			this.getModel().setValue("expiredatedesc", "", row);
			this.getModel().setValue("expiredate", "", row);
			this.getModel().setValue("cashflowdesc", "", row);
			this.getModel().setValue("cashflowvalue", "", row);
			this.getModel().setValue("mainfasstdesc", "", row);
			this.getModel().setValue("mainfassts", "", row);
			this.getModel().setValue("foriamountdesc", "", row);
			this.getModel().setValue("foriamount", "", row);
			this.getModel().setValue("flocalamountdesc", "", row);
			this.getModel().setValue("flocalamount", "", row);
			this.getModel().setValue("foricurrency", "@bookCurrencyID", row);

			// default rate setting: fixed rate "1"
			String json = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"fix\\\",\\\"fix\\\":\\\"1\\\",\\\"exp\\\":\\\"\\\",\\\"name\\\":\\\"1\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";
			VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(json, VchReturnData.class);
			// The envelope's dataStr is itself JSON, so it is parsed a second time: it gives
			// sourcetype "fix", fix "1", exp "" and name "1".
			VchTplRate vchTplRate = (VchTplRate)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
			this.getModel().setValue("fratedesc", vchTplRate.getName());
			this.getModel().setValue("fratenew", retData.getDataStr());

			if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
				String currency = (String)this.getModel().getValue("foricurrency", row);
				// Reached only when the row currency is not the book currency placeholder while
				// the fixed rate is "1"; the flag is false only while the three rate fields are
				// reset.
				if ((!"@bookCurrencyID".equals(currency)) && ("1".equals(vchTplRate.getFix()))) {
					this.IsPropertyChanged = false;
					this.getView().showTipNotification(ResManager.loadKDString(
							"凭证模板设置币种为单据币种时，汇率类型仅支持选择“单据汇率”或“账簿默认汇率”。",
							"VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
					this.getModel().setValue("frate", null, row);

					this.getModel().setValue("fratenew", null, row);

					this.getModel().setValue("fratedesc", null, row);
					this.IsPropertyChanged = true;
				}
			}

			String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);

			// Only a rate with an expression keeps a page-cache entry per row; the default exp is
			// "", so this row's entry is cleared.
			if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
				EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
			} else {
				EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed; fields already reset stay reset.
			this.logger.info("--DAP--VchtemplateEdit.PreSetVoucher:"
					+ ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	private void releaseLock(String lockId) {
		Long templeteId = Long.parseLong(lockId);
		HashSet<Long> set = new HashSet<>(1);
		set.add(templeteId);
		MutexVchTempleteUtil.batchRelease("ai_vchtemplete", set);
	}

	private boolean checkPermission(String permItem) {
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		// Org 0 is used when no "orgfilter" is cached; a non-numeric value denies permission.
		Long orgId = Long.valueOf(0L);
		try {
			String orgStr = this.getPageCache().get("orgfilter");
			if (StringUtils.isNotBlank(orgStr)) {
				orgId = Long.valueOf(Long.parseLong(orgStr));
			}
		} catch (NumberFormatException e) {
			return false;
		}

		// Permission is granted only when the service returns 1.
		return PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), orgId, appId,
				"ai_vchtemplate", permItem) == 1;
	}

	public void pageRelease(EventObject e) {
		String templeteId = this.getPageCache().get("templeteId");
		if (StringUtils.isNotBlank(templeteId)) {
			Long pkValue = Long.valueOf(Long.parseLong(templeteId));
			HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
			// Release only when the lock holder's id equals the current user, so closing this page
			// never frees another user's lock.
			if ((!map.isEmpty()) && (StringUtils.isNotBlank(
					map.get("id"))) && (Long.parseLong(map.get("id")) == ContextUtil.getUserId())) {
				releaseLock(templeteId);
			}
		}
	}

	private void checkErrorVchtemplateToSave(String message) {
		this.getView().showMessage(message);
		this.getPageCache().put("saveCheck", "false");
		this.logger.info("--DAP--" + message);
	}

	private String trimKey(String key) {
		String nodescKey = key;
		// Strips the 4-character suffix, e.g. "faccountdesc" becomes "faccount"; other keys come
		// back unchanged.
		if (key.endsWith("desc")) {
			nodescKey = key.substring(0, key.length() - 4);
		}
		return nodescKey;
	}
}

/*
 * Runs an extension data model preview build in the background and polls until it finishes. Each
 * progress event reads state from a distributed cache under keys made of page id, model id and a
 * suffix. The first poll finds no progress entry: it seeds progress and a false finish flag, then
 * submits the build once to a thread pool. Later polls report the cached progress until the finish
 * flag is true. At that point the result JSON goes to the parent, the three keys are removed and
 * the form closes.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormConfigBuilder;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormModelBuilder;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class FahExtDataModelPVProgress extends AbstractFormPlugin implements ProgresssListener {
    
    private static final Log logger = LogFactory.getLog(FahExtDataModelPVProgress.class);

    /** 扩展数据组织预览 异步线程执行器*/
    public static final String FAH_EXT_DMPV_PROGRESS = "fah_ext_dmpv_progress";
    
    /**
     * Serves both as the progress bar's control key and as the suffix of the progress cache key.
     */
    private static final String KEY_PVPROGRESS = "pvprogress";
    
    private static final String KEY_TIPLABEL = "tiplabel";
   
    
    /** 缓存key 结果*/
    private static final String VIEW_RESULT_SUFFIX = "VIEW_RESULT";

    /** 缓存key 是否完成*/
    private static final String IS_FINISH_SUFFIX = "IS_FINISH";
    
    /** 页面id*/
    public static final String PARAM_PAGE_ID = "pageId";
    
    /** 扩展数据集模型id*/
    public static final String PARAM_MODEL_ID = "modelId";
    
    /** 主数据id*/
    public static final String PARAM_MASTER_ID = "masterId";
    
    /** 预览表单的编码*/
    public static final String PARAM_PREVIEW_FORM_NUMBER = "preViewFormNumber";
    

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registration makes onProgress receive the bar's events; polling begins once
        // afterBindData starts the bar.
        ProgressBar progressBar = getView().getControl(KEY_PVPROGRESS);
        progressBar.addProgressListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getView().getControl("pvprogress");
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String pageId = (String) customParams.get(PARAM_PAGE_ID);
        Long modelId = (Long) customParams.get(PARAM_MODEL_ID);
        // 从缓存中获取预览进度
        String progressKey = pageId + modelId + KEY_PVPROGRESS;
        String finishKey = pageId + modelId + IS_FINISH_SUFFIX;
        DistributeCache disCache = CacheHelper.getDistributeCache(CacheModule.EXTDATAMODEL_PREVIEW);
        String progressCache = disCache.get(progressKey);
        int curProgress = 0;

        // A missing progress entry marks the first poll for this page and model. This callback
        // reports 1 at once while the build runs on the FAH_EXT_DMPV_PROGRESS pool.
        if (StringUtils.isEmpty(progressCache)) {
            // 没有进度 创建缓存
            curProgress = 1;
            disCache.put(progressKey, String.valueOf(curProgress));
            disCache.put(finishKey, "false");

            // 异步处理
            Long masterId = (Long) customParams.get(PARAM_MASTER_ID);
            ThreadPools.executeOnce(FAH_EXT_DMPV_PROGRESS,
                    ()->asynPreViewExtDataModel(disCache, pageId, modelId, masterId)); 
        } else {
            String isFinish = disCache.get(finishKey);
            // Once the flag is true, the result is handed back, the cache is cleared and the bar
            // is set to 100.
            if ("true".equals(isFinish)) {
                finishPreView(disCache, pageId, modelId);
                curProgress = 100;
            } else {
                // 已经存在则输出缓存中的进度
                curProgress = ObjectConverterFactory.getInteger(progressCache, progressEvent.getProgress());
            }
        }
        progressEvent.setProgress(curProgress);
    }

    /**
     * 异步预览扩展表单
     * 
     * @param disCache
     * @param pageId
     * @param modelId
     * @param masterId
     */
    private void asynPreViewExtDataModel(DistributeCache disCache, String pageId, Long modelId,Long masterId) {
        // 生成预览表单cfg
        DynamicFormConfig config = DynamicFormConfigBuilder
                .createDynamicFormConfig(modelId, FormBuilderConstant.BIZ_APP_ID,
                        false, false);

        // A null config still stores an empty result and sets the finish flag. The polling form
        // then returns an empty result and closes instead of waiting.
        if (null != config) {
            // 清空错误提示
            DataModelDaoImpl.clearErrorMeta(config.getFormNumber());
            // 更新预览进度
            disCache.put(pageId + modelId + KEY_PVPROGRESS, String.valueOf(10));
            
            Map<String, Object> result = null;
            // If building throws one of the caught exceptions, the error is logged, progress stays
            // at 10 and result stays null. An empty string is stored whenever serializing gives
            // null.
            try {
                // 生成表单
                result = DynamicFormModelBuilder.createDynamicForm(config);
                //返回结果 增加主数据的id
                if(result!=null){
                    // The master id and generated form number are added so the parent receives
                    // them with the preview result.
                    result.put(PARAM_MASTER_ID, masterId);
                    result.put(PARAM_PREVIEW_FORM_NUMBER, config.getFormNumber()); 
                }
            
            // 更新预览进度
            disCache.put(pageId + modelId + KEY_PVPROGRESS, String.valueOf(99));
            } catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
                logger.error(e);
            }
            String resultJson = FahSerializeHelper.toJsonString(result);
            // 返回结果
            disCache.put(pageId + modelId + VIEW_RESULT_SUFFIX, resultJson == null ? "" : resultJson);
            // The finish flag is written after the result, so a poll that sees true finds the
            // result already stored.
            disCache.put(pageId + modelId + IS_FINISH_SUFFIX, "true");
        } else {
            disCache.put(pageId + modelId + VIEW_RESULT_SUFFIX, "");
            disCache.put(pageId + modelId + IS_FINISH_SUFFIX, "true");
        }
    }
    
    /**
     * 返回结果给父页面 关闭自己
     * 
     * @param disCache
     * @param pageId
     * @param modelId
     */
    private void finishPreView(DistributeCache disCache, String pageId, Long modelId) {
        // Removing the keys after returning the result lets a later preview for the same page and
        // model start afresh, because onProgress then finds no progress entry.
        Label tipLabel = getView().getControl(KEY_TIPLABEL);
        tipLabel.setText(ResManager.loadKDString("预览数据加载完毕。", "FahExtDataModelPVProgress_0", "fi-ai-formplugin", new Object[0]));
        String preViewResult = disCache.get(pageId + modelId + VIEW_RESULT_SUFFIX);
        
        getView().returnDataToParent(preViewResult);
        // 清空缓存
        clearCache(disCache, pageId, modelId);
        getView().close();
    }
    
    /**
     * 清空缓存
     * @param disCache
     * @param pageId
     * @param modelId
     */
    private void clearCache(DistributeCache disCache, String pageId, Long modelId) {
        disCache.remove(pageId + modelId + IS_FINISH_SUFFIX);
        disCache.remove(pageId + modelId + VIEW_RESULT_SUFFIX);
        disCache.remove(pageId + modelId + KEY_PVPROGRESS);
    }
}

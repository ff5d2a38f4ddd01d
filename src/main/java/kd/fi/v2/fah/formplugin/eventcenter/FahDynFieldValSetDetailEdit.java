/*
 * Lets a user choose how one dynamic extract field gets its value (fixed value, source field,
 * formula, value mapping, reference field, preset system field, relation or preset field) and
 * returns that choice to the parent form. On new data it loads the field config, which is cached
 * in the page cache as Base64, and fills the value-type combo from the config's enabled modes. It
 * picks a default type, then restores an earlier value set passed in "SOURCE_MODEL". Changing the
 * type shows only the matching control. Clicking a control opens a modal child form, and
 * closedCallBack writes back both the display text and the hidden raw data (FIELD_DATA,
 * MAPPING_DATA, BILLFIELD). OK reads those hidden fields to build the result.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.PresetSysFieldEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.ExtractFieldUtils;

/**
 * 动态抽取字段引用详情编辑插件
 */
public class FahDynFieldValSetDetailEdit extends AbstractFormPlugin {

  /**
   * 确定按钮
   */
  private static final String KEY_BTNOK = "btnok";
  /**
   * 取消按钮
   */
  private static final String KEY_BTNCANCEL = "btncancel";
  /**
   * 取值方式
   */
  private static final String VALSET_TYPE = "valsettype";
  /**
   * 固定值
   */
  private static final String FIXFIELD = "fixfield";
  /**
   * 来源字段值
   */
  private static final String BILLFIELD = "billfiled";
  /**
   * 来源字段树
   */
  private static final String BILL_FIELD_TREE = "billfieldtree";
  /**
   * 转换配置值
   */
  private static final String MAPPINGFILED = "mappingfiled";
  /**
   * 预置字段值
   */
  private static final String PRESETFIELD = "presetfiled";
  /**
   * 引用字段值
   */
  private static final String REFERENCE_FIELD = "referencefield";
  /**
   * 系统预置字段
   */
  private static final String PRESET_SYS_FIELD = "presetsysfield";
  /**
   * 关系说明
   */
  private static final String LOGIC = "logic";
  /**
   * 公式说明
   */
  private static final String EXPRESSIONFIELD = "expressionfield";

  /**
   * Holds the same key as KEY_BTNOK; click() matches the OK button through this constant.
   */
  private static final String BTN_OK = "btnok";

  /**
   * Hidden model field holding the raw ConstantValue or VchTplExpression JSON behind the text
   * shown in FIXFIELD or EXPRESSIONFIELD. It is written by closedCallBack and afterCreateNewData
   * and read on OK.
   */
  private static final String FIELD_DATA = "fielddata";

  /**
   * Hidden model field holding a Base64 serialized DynamicExtractFieldValueSet for mapping mode.
   * It is handed back to the mapping form when that form reopens and is deserialized on OK.
   */
  private static final String MAPPING_DATA = "mappingdata";

  /**
   * Controls whose visibility valSetTypeChange toggles; each is shown only when the chosen type
   * put it in the visible set. BILLFIELD is not listed, so that loop never shows or hides it.
   */
  private static final String[] DYNAMIC_FIELDS = {FIXFIELD, BILL_FIELD_TREE,
      PRESETFIELD, EXPRESSIONFIELD, MAPPINGFILED, LOGIC, REFERENCE_FIELD, PRESET_SYS_FIELD};

  /**
   * Config of the field being edited. Handlers call loadDynamicExtractFieldCfg again instead of
   * relying on this field, because the page cache is what keeps the config between requests.
   */
  private DynamicExtractFieldCfg dynExtFieldCfg;

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // OK, Cancel and the clickable value controls all route to click(). PRESET_SYS_FIELD and LOGIC
    // get no click listener because they are combo and text fields filled by valSetTypeChange.
    this.addClickListeners(new String[]{KEY_BTNOK, KEY_BTNCANCEL});
    this.addClickListeners(
        new String[]{FIXFIELD, BILLFIELD, PRESETFIELD, EXPRESSIONFIELD, MAPPINGFILED,
            BILL_FIELD_TREE, REFERENCE_FIELD});
  }

  /**
   * Returns the config stored under page cache key "dynExtFieldCfg" when it is present. Otherwise
   * it loads the config through ExtractFieldUtils from the "sourcePage" and "sourcePageField"
   * parameters and caches its Base64 form, so later clicks deserialize it instead of loading it
   * again. Either way the instance field is updated too.
   */
  private DynamicExtractFieldCfg loadDynamicExtractFieldCfg() {
    String extFieldCfgCache = this.getPageCache().get("dynExtFieldCfg");
    if (null != extFieldCfgCache) {
      dynExtFieldCfg = (DynamicExtractFieldCfg) SerializationUtils.deSerializeFromBase64(
          extFieldCfgCache);
    } else {
      FormShowParameter showParameter = this.getView().getFormShowParameter();
      String sourcePage = (String) showParameter.getCustomParam("sourcePage");
      String sourceBillField = (String) showParameter.getCustomParam("sourcePageField");
      // 加载字段配置
      dynExtFieldCfg = ExtractFieldUtils.loadDynamicExtractFieldCfg(sourcePage, sourceBillField);
      this.getPageCache().put("dynExtFieldCfg",
          SerializationUtils.serializeToBase64(dynExtFieldCfg));
    }
    return dynExtFieldCfg;
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);

    dynExtFieldCfg = this.loadDynamicExtractFieldCfg();
    // 未加载到字段抽取配置
    if (null == dynExtFieldCfg) {
      // With no config there is no type to show, so the visibility pass runs with a null code
      // before the tip appears; it hides the dynamic fields when that code matches no type.
      this.valSetTypeChange(null);
      this.getView().showTipNotification(
          ResManager.loadKDString("不存在字段配置信息，请先配置。", "FahDynFieldValSetDetailEdit_1",
              "fi-ai-formplugin"));
    }
    // 根据加载的字段配置显示可选取值方式
    else {
      // The title defaults to the config name. It is replaced by the source property's display
      // name when the source page's metadata resolves that property.
      String fieldName = dynExtFieldCfg.getName();
      String page = dynExtFieldCfg.getSourcePage();
      if (page != null) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(page);
        if (entityType != null) {
          String field = dynExtFieldCfg.getSourceField();
          IDataEntityProperty prop;
          // For a dotted path such as "entry.amount", only the last segment "amount" is looked up
          // on the entity type.
          if (field.contains(".")) {
            prop = entityType.findProperty(field.split("\\.")[field.split("\\.").length - 1]);
          } else {
            prop = entityType.findProperty(field);
          }
          if (prop != null) {
            fieldName = prop.getDisplayName().getLocaleValue();
          }
        }
      }
      if (StringUtils.isNotBlank(fieldName)) {
        this.getView().setFormTitle(new LocaleString(fieldName));
      }
      List<ExtractModeEnum> enableFunctions = dynExtFieldCfg.getEnableFunctions();
      if (null != enableFunctions && !enableFunctions.isEmpty()) {

        String functionExt = (String) this.getView().getFormShowParameter()
            .getCustomParam("function_ext");
        if (StringUtils.isNotEmpty(functionExt)) {
          // Extra modes passed as Base64 in "function_ext" are inserted at the front of the
          // config's list. They therefore appear first in the combo and become the fallback first
          // item.
          enableFunctions.addAll(0,
              (Collection) SerializationUtils.deSerializeFromBase64(functionExt));
        }

        List<ComboItem> items = new ArrayList<>();
        for (ExtractModeEnum extractModeEnum : enableFunctions) {
          if (null != extractModeEnum) {
            // Modes with no matching ExtractTypeEnum are skipped, so the combo can hold fewer
            // items than enableFunctions.
            ExtractTypeEnum typeEnum = ExtractTypeEnum.getEnumByExtractModeEnum(extractModeEnum);
            if (typeEnum != null) {
              ComboItem item = new ComboItem();
              // The combo value is the type code as a string, the same form that valSetTypeChange
              // and click turn back into a type through getEnumByCode.
              item.setValue(String.valueOf(typeEnum.getCode()));
              item.setCaption(new LocaleString(typeEnum.getDesc().loadKDString()));
              items.add(item);
            }
          }
        }
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(VALSET_TYPE);
        comboEdit.setComboItems(items);
        // 有多个取值方式时优先选中默认取值方式，否则选中第一个
        if (!items.isEmpty()) {
          String valSetType = null;
          // A preferred default is looked up only when there is a real choice. Example: items
          // RELATION and MAPPING on page fah_acctrule, field account, select RELATION. If the
          // preferred type is not among the items, or there is only one item, the first item is
          // used.
          if (items.size() > 1) {
            ExtractTypeEnum defaultGetValueType = this.getDefaultGetValueType(items);
            if (null != defaultGetValueType) {
              ComboItem comboItem = items.stream()
                  .filter(it -> String.valueOf(defaultGetValueType.getCode()).equals(it.getValue()))
                  .findFirst().orElse(null);
              if (null != comboItem) {
                valSetType = comboItem.getValue();
              }
            }
          }
          if (null == valSetType) {
            valSetType = items.get(0).getValue();
          }
          this.getModel().setValue(VALSET_TYPE, valSetType);
        }
      }

    }
    // Base64 DynamicExtractFieldValueSetData from the caller. When present, its selected branch
    // overrides the default type chosen above and refills the matching controls.
    String sourceModel = (String) this.getView().getFormShowParameter()
        .getCustomParam("SOURCE_MODEL");
    if (!StringUtils.isBlank(sourceModel)) {
      DynamicExtractFieldValueSetData fieldValueSetData =
          (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(
              sourceModel);
      List<DynamicExtractFieldValueSet> fieldValueSetList = fieldValueSetData.getFieldValueSetList();
      if (null == fieldValueSetList || fieldValueSetList.isEmpty()) {
        return;
      }

      String branchSeqStr = (String) this.getView().getFormShowParameter()
          .getCustomParam("branchSeq");
      // A blank "branchSeq" means 0, the first branch; "2" selects the third entry of the list.
      int branchSeq = StringUtils.isBlank(branchSeqStr) ? 0 : Integer.parseInt(branchSeqStr);
      DynamicExtractFieldValueSet valueSet = fieldValueSetList.get(branchSeq);
      ExtractTypeEnum getValueType = valueSet.getGetValueType();
      if (null != getValueType) {
        this.getModel().setValue(VALSET_TYPE, String.valueOf(getValueType.getCode()));

        switch (getValueType) {
          case CONSTANT_VALUE:
            String constantValueStr = valueSet.getConstantValue();
            if (StringUtils.isNotBlank(constantValueStr)) {
              // The fixed value's name is shown in FIXFIELD, and the full JSON is kept in
              // FIELD_DATA so OK can rebuild the typed value.
              ConstantValue constantValue = SerializationUtils.fromJsonString(constantValueStr,
                  ConstantValue.class);
              this.getModel().setValue(FIXFIELD, constantValue.getName());
              this.getModel().setValue(FIELD_DATA, constantValueStr);
            }
            break;
          case SOURCE_FIELD:
            // This writes the same display and key pair that the BILL_FIELD_TREE callback writes,
            // so OK reads a restored value the same way as a freshly picked one.
            this.getModel().setValue(BILL_FIELD_TREE, valueSet.getShowName());
            this.getModel().setValue(BILLFIELD, valueSet.getTextValue());
            break;
          case EXPRESSION:
            String expressionValueStr = valueSet.getExpressionValue();
            if (StringUtils.isNotBlank(expressionValueStr)) {
              VchTplExpression expression = SerializationUtils.fromJsonString(expressionValueStr,
                  VchTplExpression.class);
              // Only the translated expression text is shown; the JSON kept in FIELD_DATA is what
              // OK returns.
              this.getModel().setValue(EXPRESSIONFIELD, expression.getExprTran());
              this.getModel().setValue(FIELD_DATA, expressionValueStr);
            }
            break;
          case MAPPING:

            // The whole value set is stored so that the mapping form can reopen it and OK can read
            // its entries and mapping group id.
            this.getModel().setValue(MAPPING_DATA, SerializationUtils.serializeToBase64(valueSet));
            this.getModel().setValue(MAPPINGFILED, valueSet.getTextValue());
            break;
          case REFERENCE_FIELD:
            this.getModel().setValue(REFERENCE_FIELD, valueSet.getTextValue());
            break;
          case PRESET_SYS_FIELD:
            this.getModel().setValue(PRESET_SYS_FIELD, valueSet.getTextValue());
            break;
          default:
        }
      }
    }
  }

  /**
   * Chooses the preferred type from the source page and field. It returns null where no rule
   * matches, and the caller then uses the first item. RELATION is returned only when it is
   * offered. MAPPING and SOURCE_FIELD are returned without that check, and the caller falls back
   * to the first item if they are absent.
   */
  private ExtractTypeEnum getDefaultGetValueType(List<ComboItem> items) {
    String sourcePage = (String) this.getView().getFormShowParameter().getCustomParam("sourcePage");
    String sourcePageField = (String) this.getView().getFormShowParameter()
        .getCustomParam("sourcePageField");
    ExtractTypeEnum extractTypeEnum = null;
    if (null != sourcePage && null != sourcePageField) {
      switch (sourcePage) {
        case "fah_acctrule": // 核算规则-我方科目
          // 优先关系取数----->其次辅助核算维度值转换
          if ("account".equals(sourcePageField)) {
            if (hasSpecificComboItem(items,
                String.valueOf(ExtractTypeEnum.RELATION.getCode()))) {
              extractTypeEnum = ExtractTypeEnum.RELATION;
            } else {
              extractTypeEnum = ExtractTypeEnum.MAPPING;
            }
          }
          break;
        case "fah_asstact_set": // 核算规则-核算维度
          // 优先关系取数----->其次来源字段
          if (hasSpecificComboItem(items,
              String.valueOf(ExtractTypeEnum.RELATION.getCode()))) {
            extractTypeEnum = ExtractTypeEnum.RELATION;
          } else {
            extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
          }
          break;
        case "fah_otherfieldset": // 单据转换
          // 来源字段
          extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
          break;
        case "fah_cashflowitem_set": // 核算规则-现金流量项目
          // Both cash flow item fields prefer MAPPING and the dimension group field prefers
          // SOURCE_FIELD. Any other field of this page gets no preference.
          if ("cashflowitem".equals(sourcePageField)
              || "cashflowsupitem".equals(sourcePageField)) {
            // 现金流量项目/现金流量补充项目--->转换
            extractTypeEnum = ExtractTypeEnum.MAPPING;
          } else if ("cashflowitemassgrp".equals(sourcePageField)) {
            // 现金流量项目核算维度组--->来源字段
            extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
          }
          break;
        case "fah_evt_gen_rule": // 事件中心-事件规则（前置事件规则）
          // 自定义KEY
          if ("sub_customvalue".equals(sourcePageField)) {
            // 优先关系取数
            if (hasSpecificComboItem(items,
                String.valueOf(ExtractTypeEnum.RELATION.getCode()))) {
              extractTypeEnum = ExtractTypeEnum.RELATION;
            }
          }
          break;
        default:
      }
    }
    return extractTypeEnum;
  }

  /**
   * True when any item's value equals the given code string. Calling equals on the argument keeps
   * items with a null value from throwing.
   */
  private static boolean hasSpecificComboItem(List<ComboItem> items,
      String specificComboItem) {
    ComboItem comboItem = items.stream()
        .filter(it -> specificComboItem.equals(it.getValue()))
        .findFirst().orElse(null);
    return null != comboItem;
  }

  /**
   * Applies visibility and combo items from the type in the model each time the view binds, so a
   * type set during afterCreateNewData takes effect on screen.
   */
  @Override
  public void beforeBindData(EventObject e) {
    String valSetType = (String) this.getModel().getValue(VALSET_TYPE);
    this.valSetTypeChange(valSetType);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    IDataEntityProperty prop = e.getProperty();
    ChangeData[] change = e.getChangeSet();
    if (prop.getName().equals(VALSET_TYPE)) {
      // The value type is a single header field, so the first change entry carries the new code.
      String type = change[0].getNewValue().toString();
      this.valSetTypeChange(type);
    }

    // Clearing a display control also clears its hidden companion, so OK cannot return stale data.
    // For example, emptying FIXFIELD or EXPRESSIONFIELD blanks FIELD_DATA.
    Object newValue = e.getChangeSet()[0].getNewValue();
    if (StringUtils.isBlank(newValue)) {

      String name = e.getProperty().getName();
      if (FIXFIELD.equals(name) || EXPRESSIONFIELD.equals(name)) {
        this.getModel().setValue(FIELD_DATA, "");
      } else if (MAPPINGFILED.equals(name)) {
        this.getModel().setValue(MAPPING_DATA, "");
      } else if (BILL_FIELD_TREE.equals(name)) {
        // Clearing the tree display also blanks BILLFIELD, the key that OK returns for a source
        // field.
        this.getModel().setValue(BILLFIELD, "");
      }
    }
  }

  /**
   * Collects the controls to show for the given type code and loads combo items for the reference
   * and preset system types. For relation it writes the LOGIC text. It then hides every other
   * control in DYNAMIC_FIELDS.
   */
  private void valSetTypeChange(String type) {
    Set<String> visibleFields = new HashSet<>();
    ExtractTypeEnum valSetTypeEnum = ExtractTypeEnum.getEnumByCode(type);
    if (null != valSetTypeEnum) {
      switch (valSetTypeEnum) {
        case CONSTANT_VALUE:
          //固定值
          visibleFields.add(FIXFIELD);
          break;
        case SOURCE_FIELD:
          //来源字段
          visibleFields.add(BILL_FIELD_TREE);
          break;
        case EXPRESSION:
          //公式取数
          visibleFields.add(EXPRESSIONFIELD);
          break;
        case MAPPING:
          //字段值转换
          visibleFields.add(MAPPINGFILED);
          break;
        case REFERENCE_FIELD:
          // 引用字段
          visibleFields.add(REFERENCE_FIELD);
          // "dyn_param" is a Base64 map. Reference fields come from the JSON in
          // EVT_RULE_REFERENCE_FIELD_DATA when that is present; otherwise they are queried by
          // event rule id and rule line id.
          String customParam = (String) this.getView().getFormShowParameter()
              .getCustomParam("dyn_param");
          List<ComboItem> items = null;
          if (null != customParam) {
            Map<String, Object> param = SerializationUtils.deSerializeFromBase64(customParam);
            String evtRuleReferenceFieldData = (String) param.get("EVT_RULE_REFERENCE_FIELD_DATA");
            List<EvtReferenceFieldDto> fieldDtos;
            if (StringUtils.isNotBlank(evtRuleReferenceFieldData)) {
              fieldDtos = SerializationUtils.fromJsonStringToList(evtRuleReferenceFieldData,
                  EvtReferenceFieldDto.class);
            } else {
              Long evRuleId = (Long) param.get("EVT_RULE_ID");
              Long evRuleLineId = (Long) param.get("EVT_RULE_LINE_ID");
              fieldDtos = FahEventRuleDao.queryReferenceFieldByEvtRule(evRuleId, evRuleLineId);
            }

            if (!fieldDtos.isEmpty()) {
              String evRuleLineName = (String) param.get("EVT_RULE_LINE_NAME");
              items = new ArrayList<>(fieldDtos.size());
              Map<String, String> referenceFieldMap = new HashMap<>(
                  fieldDtos.size());
              for (EvtReferenceFieldDto fieldDto : fieldDtos) {
                ComboItem comboItem = new ComboItem();
                String captionPrefix;
                // An event line id of 0 marks a field of the rule's basic info; other fields are
                // prefixed with the line name. Example caption: "<prefix>.<field name>", with the
                // value set id as the combo value.
                if (fieldDto.getEvtLineId() == 0L) {
                  // 基本信息
                  captionPrefix = ResManager.loadKDString("基本信息",
                      "FahDynFieldValSetDetailEdit_5",
                      "fi-ai-formplugin");
                } else {
                  // 事件定义名称
                  captionPrefix = evRuleLineName;
                }
                String captionName = captionPrefix + "." + fieldDto.getFieldName();
                String captionValue = String.valueOf(fieldDto.getDynExtFldValSetId());
                comboItem.setCaption(new LocaleString(captionName));
                comboItem.setValue(captionValue);
                items.add(comboItem);
                referenceFieldMap.put(captionValue, captionName);
              }
              // The id-to-caption map is cached so that OK can turn the selected id back into a
              // description without querying again.
              this.getPageCache().put("referenceFieldMap",
                  SerializationUtils.serializeToBase64(referenceFieldMap));
            }
          }
          ComboEdit comboEdit = (ComboEdit) this.getView().getControl(REFERENCE_FIELD);
          // items stays null when "dyn_param" is absent or no fields are found, and that null is
          // what the combo receives.
          comboEdit.setComboItems(items);
          break;
        case PRESET_SYS_FIELD:
          visibleFields.add(PRESET_SYS_FIELD);
          this.selectForPresetSysField();
          break;
        case PRESET_FILED:
          //预置字段
          visibleFields.add(PRESETFIELD);
          break;
        case RELATION:
          //关系取数
          visibleFields.add(LOGIC);
          String logicDesc = null;
          String sourcePage = (String) this.getView().getFormShowParameter()
              .getCustomParam("sourcePage");
          String sourcePageField = (String) this.getView().getFormShowParameter()
              .getCustomParam("sourcePageField");
          // Each supported page and field pair gets its own relation description. Any other pair
          // leaves logicDesc null, which clears LOGIC.
          if ("fah_evt_gen_rule".equals(sourcePage) && "sub_customvalue".equals(sourcePageField)) {
            logicDesc = ResManager.loadKDString("前置事件对应业务维度", "FahDynFieldValSetDetailEdit_2",
                "fi-ai-formplugin");
          } else if ("fah_acctrule".equals(sourcePage) && "account".equals(sourcePageField)) {
            logicDesc = ResManager.loadKDString("前置事件对应科目", "FahDynFieldValSetDetailEdit_3",
                "fi-ai-formplugin");
          } else if ("fah_asstact_set".equals(sourcePage)) {
            logicDesc = ResManager.loadKDString("前置事件对应核算维度", "FahDynFieldValSetDetailEdit_4",
                "fi-ai-formplugin");
          }
          this.getModel().setValue(LOGIC, logicDesc);
          break;
        default:
      }
    }
    // Every dynamic control is set explicitly, so switching type hides the previous type's
    // control.
    for (String dynamicField : DYNAMIC_FIELDS) {
      this.getView().setVisible(visibleFields.contains(dynamicField), dynamicField);
    }
  }

  /**
   * Offers LOCAL_SYS_OPERATOR only for page fah_acctrule with field fcreator, both matched
   * ignoring case; otherwise the combo list is empty. When no preset field is chosen yet, the
   * model is set to LOCAL_SYS_OPERATOR's code, and an existing choice is kept.
   */
  public void selectForPresetSysField() {
    String srcPage = (String) this.getView().getFormShowParameter().getCustomParam("sourcePage");
    String srcPageField = (String) this.getView().getFormShowParameter()
        .getCustomParam("sourcePageField");

    List<ComboItem> preSysItems = new ArrayList<>();

    if ("fah_acctrule".equalsIgnoreCase(srcPage) && "fcreator"
        .equalsIgnoreCase(srcPageField)) {
      preSysItems.add(new ComboItem(
          new LocaleString(PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getDesc()),
          PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getCode()));
    }

    ComboEdit preSysFieldEdit = (ComboEdit) this.getView()
        .getControl(PRESET_SYS_FIELD);
    preSysFieldEdit.setComboItems(preSysItems);

    if (this.getModel().getValue(PRESET_SYS_FIELD) == null) {
      this.getModel().setValue(PRESET_SYS_FIELD,
          PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getCode());
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control ctlSource = (Control) evt.getSource();
    IDataModel model = this.getModel();
    switch (ctlSource.getKey()) {
      case BILL_FIELD_TREE:
        this.showBillFieldTee();
        break;
      case FIXFIELD:
        // 加载字段配置
        dynExtFieldCfg = this.loadDynamicExtractFieldCfg();
        this.showConstantForm(FIXFIELD, dynExtFieldCfg.getOutputDataType(), dynExtFieldCfg.getBaseProp(),
            dynExtFieldCfg.getAssistProp());
        break;
      case EXPRESSIONFIELD:
        this.showFormulaForm();
        break;
      case MAPPINGFILED:
        this.showMappingForm();
        break;
      case KEY_BTNCANCEL:
        this.getView().close();
        break;
      case BTN_OK:
        // 根据取值方式组装取值设置并返回父页面
        Map<String, Object> result = new HashMap<>(3);
        DynamicExtractFieldValueSet fieldValue = new DynamicExtractFieldValueSet();

        // Each OK click takes a new id from the "fah_dyn_extfld_val" sequence. It serves as the
        // value set id, the id of every mapping entry and, for a single branch, the branch id.
        long valId = DBServiceHelper.genLongIds("fah_dyn_extfld_val", 1)[0];
        fieldValue.setId(valId);

        Object sourcePageId = this.getView().getFormShowParameter().getCustomParam("sourcePageId");
        if (null != sourcePageId) {
          // The caller's "sourcePageId" is converted to text and parsed as the long rule id.
          fieldValue.setRuleId(Long.parseLong(sourcePageId.toString()));
        }

        // 加载字段配置
        dynExtFieldCfg = this.loadDynamicExtractFieldCfg();
        if (null != dynExtFieldCfg) {
          fieldValue.setDynExtFieldCfg(dynExtFieldCfg);
        }
        String valsetType = (String) model.getValue(VALSET_TYPE);
        ExtractTypeEnum valSetTypeEnum = ExtractTypeEnum.getEnumByCode(valsetType);
        fieldValue.setGetValueType(valSetTypeEnum);
        String dynFldDesc = null;
        String fieldDataStr = null;
        // For each type, fieldDataStr holds the raw data that decides whether anything is
        // returned, and dynFldDesc is the text the parent shows.
        if (null != valSetTypeEnum) {
          switch (valSetTypeEnum) {
            case CONSTANT_VALUE:
              //固定型
              fieldDataStr = (String) model.getValue(FIELD_DATA);
              if (StringUtils.isNotBlank(fieldDataStr)) {
                fieldValue.setConstantValue(fieldDataStr);

                ConstantValue fieldData = SerializationUtils.fromJsonString(
                    fieldDataStr, ConstantValue.class);
                Object dataValue = fieldData.getValue();
                if (null != dataValue) {
                  DataValueTypeEnum typeEnum = fieldData.getDataType();
                  switch (typeEnum) {
                    case Date:
                      Date date;
                      try {
                        // Dates are parsed with DateUtil's long format; a parse failure is raised
                        // as a KDBizException that stops the OK action.
                        date = DateUtil.getLongFormat().parse(dataValue.toString());
                      } catch (ParseException e) {
                        throw new KDBizException("date parse error");
                      }
                      fieldValue.setDateValue(date);
                      break;
                    case Decimal:
                    case String:
                    case Bool:
                      //字符型/布尔型/数量型/金额型
                      fieldValue.setTextValue(dataValue.toString());
                      break;
                    case BaseProp:
                      //基础资料
                      fieldValue.setTextValue(fieldData.getBaseProp());
                      fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
                      break;
                    case AssistProp:
                      //辅助资料
                      if (fieldData.getAssistProp() != null) {
                        fieldValue.setTextValue(
                            String.valueOf(fieldData.getAssistProp()));
                      }
                      fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
                      break;
                    case Int:
                      // Int constants are stored only in refPropValue, as a long.
                      fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
                      break;
                    default:
                  }
                  // The description prefers the constant's name and otherwise uses the raw value;
                  // for example, an unnamed value of 12.5 gives "12.5".
                  dynFldDesc = (null == fieldData.getName()) ? dataValue.toString()
                      : fieldData.getName();
                }
              }
              break;
            case SOURCE_FIELD:
              //来源字段
              fieldDataStr = (String) this.getModel().getValue(BILLFIELD);
              fieldValue.setTextValue(fieldDataStr);

              dynFldDesc = (String) this.getModel().getValue(BILL_FIELD_TREE);
              break;
            case EXPRESSION:
              //公式取数
              fieldDataStr = (String) model.getValue(FIELD_DATA);
              if (StringUtils.isNotBlank(fieldDataStr)) {
                fieldValue.setExpressionValue(fieldDataStr);

                dynFldDesc = (String) this.getModel().getValue(EXPRESSIONFIELD);
              }
              break;
            case MAPPING:
              //字段值转换
              fieldDataStr = (String) this.getModel().getValue(MAPPING_DATA);
              if (StringUtils.isNotBlank(fieldDataStr)) {
                DynamicExtractFieldValueSet valueSet =
                    (DynamicExtractFieldValueSet) SerializationUtils.deSerializeFromBase64(
                        fieldDataStr);
                List<DynamicExtractFieldValueSetEntry> mappingEntry =
                    valueSet.getFieldValueSetEntry();
                if (null != mappingEntry) {
                  // Mapping entries are re-keyed to the new value set id so that they belong to
                  // the set being returned.
                  for (DynamicExtractFieldValueSetEntry entry : mappingEntry) {
                    entry.setId(valId);
                  }
                }
                fieldValue.setMappingGroupId(valueSet.getMappingGroupId());
                fieldValue.setFieldValueSetEntry(mappingEntry);

                dynFldDesc = (String) this.getModel().getValue(MAPPINGFILED);
                fieldValue.setTextValue(dynFldDesc);
              }
              break;
            case REFERENCE_FIELD:
              // 引用字段
              fieldDataStr = (String) this.getModel().getValue(REFERENCE_FIELD);
              fieldValue.setTextValue(fieldDataStr);
              if (StringUtils.isNotBlank(fieldDataStr)) {
                String referenceFieldMap = this.getPageCache().get("referenceFieldMap");
                if (StringUtils.isNotBlank(referenceFieldMap)) {
                  Map<String, String> fieldMap =
                      (Map<String, String>) SerializationUtils.deSerializeFromBase64(
                          referenceFieldMap);
                  if (null != fieldMap) {
                    // The selected value is a value set id, and the cached map turns it back into
                    // its "<prefix>.<field name>" caption.
                    dynFldDesc = fieldMap.get(fieldDataStr);
                  }
                }
              }
              break;
            case PRESET_SYS_FIELD:
              fieldDataStr = (String) this.getModel().getValue(PRESET_SYS_FIELD);
              if (fieldDataStr != null) {
                fieldValue.setTextValue(fieldDataStr);
                // A code that PresetSysFieldEnum cannot parse still sets textValue but leaves the
                // description null.
                PresetSysFieldEnum presetSysFieldEnum = PresetSysFieldEnum.parseByCode(
                    fieldDataStr);
                if (presetSysFieldEnum != null) {
                  dynFldDesc = presetSysFieldEnum.getDesc();
                }
              }
              break;
            case RELATION:
              // Relation has no user input, so the type code fills fieldDataStr only to pass the
              // blank check below.
              fieldDataStr = String.valueOf(ExtractTypeEnum.RELATION.getCode());
              dynFldDesc = ExtractTypeEnum.RELATION.getDesc().loadKDString();
              break;
            default:
          }
        }
        // When fieldDataStr is blank the result map stays empty, and the parent still gets it
        // before the dialog closes.
        if (StringUtils.isNotBlank(fieldDataStr)) {
          String dataStr;
          DynamicExtractFieldValueSetData fieldValueData = new DynamicExtractFieldValueSetData();
          // A parent of fah_dyn_extfld_set receives the bare value set. Any other parent receives
          // it wrapped as a single branch with sequence 0, whose branch id equals the value set
          // id.
          if (isMultiBranch()) {
            dataStr = SerializationUtils.serializeToBase64(fieldValue);
          } else {
            fieldValue.setBranchSeq(0);
            fieldValueData.setBranchId((Long) fieldValue.getId());
            fieldValueData.setMultiBranch(false);
            fieldValueData.setFieldValueSetList(Collections.singletonList(fieldValue));
            dataStr = SerializationUtils.serializeToBase64(fieldValueData);
          }
          result.put("dynFldVal", dataStr);
          result.put("dynFldDesc", dynFldDesc);
        }
        this.getView().returnDataToParent(result);
        this.getView().close();
        break;
      default:

    }

  }

  /**
   * Opens fah_billfieldtree as a modal form. It uses the caller's "param" JSON when given,
   * otherwise it builds tree parameters from the source page, field, bill and entry number. The
   * picked field comes back through closedCallBack under BILL_FIELD_TREE.
   */
  private void showBillFieldTee() {

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("fah_billfieldtree");

    FormShowParameter parameter = this.getView().getFormShowParameter();
    String sourcePage = (String) parameter.getCustomParam("sourcePage");
    String sourceField = (String) parameter.getCustomParam("sourcePageField");
    String sourceBill = (String) parameter.getCustomParam("sourceBill");
    String entryNumber = (String) parameter.getCustomParam("entryNumber");
    String paramJson = (String) parameter.getCustomParam("param");
    if (StringUtils.isEmpty(paramJson)) {
      Map<String, Object> param = ExtractFieldUtils.buildTreeParam(sourcePage, sourceField, sourceBill, entryNumber);
      paramJson = JSON.toJSONString(param);
    }
    showParameter.setCustomParam("param", paramJson);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);

    showParameter.setCloseCallBack(new CloseCallBack(this, BILL_FIELD_TREE));
    this.getView().showForm(showParameter);
  }

  /**
   * The action id is the key given to CloseCallBack when the child form opened. Each case writes
   * both the display value and its hidden raw data.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    if (null == closedCallBackEvent) {
      return;
    }

    String actionId = closedCallBackEvent.getActionId();
    switch (actionId) {
      case EXPRESSIONFIELD:
        String returnDataExp = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(returnDataExp)) {
          VchReturnData retData = (VchReturnData) SerializationUtils
              .fromJsonString(returnDataExp, VchReturnData.class);
          VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(),
              VchTplExpression.class);
          // The expression's description is preferred; when it is empty, the translated expression
          // is shown instead.
          String desp = filterObj.getDescription().toString();
          if (StringUtils.isEmpty(desp)) {
            desp = filterObj.getExprTran();
          }
          // FIELD_DATA stores the expression JSON from the returned data string, which OK later
          // passes on as the expression value.
          this.getModel().setValue(FIELD_DATA, retData.getDataStr());
          this.getModel().setValue(EXPRESSIONFIELD, desp);
        }
        break;
      case FIXFIELD:
        String returnDataFix = (String) closedCallBackEvent.getReturnData();
        if (null != returnDataFix) {
          ConstantValue result = SerializationUtils.fromJsonString(returnDataFix,
              ConstantValue.class);
          DataValueTypeEnum typeEnum = result.getDataType();
          // Base and assist data show their name, and other constant types show the raw value
          // itself.
          if (DataValueTypeEnum.BaseProp == typeEnum
              || DataValueTypeEnum.AssistProp == typeEnum) {
            this.getModel().setValue(FIXFIELD, result.getName());
          } else {
            this.getModel().setValue(FIXFIELD, result.getValue());
          }
          this.getModel().setValue(FIELD_DATA, returnDataFix);
        }
        break;
      case MAPPINGFILED:
        // The mapping form returns the same "dynFldVal" and "dynFldDesc" keys that this form's OK
        // produces.
        Map<String, Object> returnDataMapping = (Map<String, Object>) closedCallBackEvent
            .getReturnData();
        if (null != returnDataMapping) {
          this.getModel().setValue(MAPPING_DATA, returnDataMapping.get("dynFldVal"));
          this.getModel().setValue(MAPPINGFILED, returnDataMapping.get("dynFldDesc"));
        }
        break;
      case BILL_FIELD_TREE:
        // The tree returns a pair: element 0 is the field key stored in BILLFIELD, and element 1
        // is the display name shown in the tree control.
        String[] returnDataField = (String[]) closedCallBackEvent.getReturnData();
        if (null != returnDataField) {
          this.getModel().setValue(BILLFIELD, returnDataField[0]);
          this.getModel().setValue(BILL_FIELD_TREE, returnDataField[1]);
        }
        break;
      default:
    }
  }

  /**
   * Requires a source bill and shows a tip without opening anything when it is blank. Otherwise it
   * opens ai_formula modally, passing the bill as both "build" and "entitynumber"; the result
   * returns under EXPRESSIONFIELD.
   */
  private void showFormulaForm() {
    String sourceBill = (String) this.getView().getFormShowParameter()
        .getCustomParam("sourceBill");
    // 选择来源单据
    if (StringUtils.isBlank(sourceBill)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择来源单据。", "FahDynFieldValSetDetailEdit_0",
              "fi-ai-formplugin"));
      return;
    }

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("ai_formula");
    showParameter.setCustomParam("build", sourceBill);
    showParameter.setCustomParam("entitynumber", sourceBill);
    showParameter.setCloseCallBack(new CloseCallBack(this, EXPRESSIONFIELD));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  /**
   * Seeds a ConstantValue with the data type and, for base or assist data, the configured base
   * entity key or assist group id. It opens fah_constant_value modally at 400 by 140, and
   * clickFiled becomes the callback action id.
   */
  private void showConstantForm(String clickFiled, DataValueTypeEnum dataType, String baseProp, Long assistProp) {

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("fah_constant_value");

    ConstantValue value = new ConstantValue();
    if (null != dataType) {
      value.setDataType(dataType);
      switch (dataType) {
        case BaseProp:
          if (StringUtils.isNotBlank(baseProp)) {
            value.setBaseProp(baseProp);
          }
          break;
        case AssistProp:
          if (null != assistProp) {
            value.setAssistProp(assistProp);
          }
          break;
        default:
      }
    }
    showParameter.setCustomParam("value", SerializationUtils.toJsonString(value));
    showParameter.setCustomParam("detailselect", Boolean.TRUE.toString());
    StyleCss style = new StyleCss();
    style.setWidth("400");
    style.setHeight("140");
    showParameter.getOpenStyle().setInlineStyleCss(style);

    showParameter.setCloseCallBack(new CloseCallBack(this, clickFiled));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);

  }

  /**
   * Requires a source bill, as the formula form does. It forwards the source page, id, field,
   * entry number and "dyn_param" to the mapping form. The existing MAPPING_DATA is passed as
   * "dynFldVal" only while MAPPINGFILED shows text, so the form reopens with the current mapping.
   */
  private void showMappingForm() {
    String sourceBill = (String) this.getView().getFormShowParameter()
        .getCustomParam("sourceBill");
    // 选择来源单据
    if (StringUtils.isBlank(sourceBill)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择来源单据。", "FahDynFieldValSetDetailEdit_0",
              "fi-ai-formplugin"));
      return;
    }

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("fah_dyn_extfld_setmapping");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCustomParam("sourcePage",
        this.getView().getFormShowParameter().getCustomParam("sourcePage"));
    showParameter.setCustomParam("sourcePageId",
        this.getView().getFormShowParameter().getCustomParam("sourcePageId"));
    showParameter.setCustomParam("sourcePageField",
        this.getView().getFormShowParameter().getCustomParam("sourcePageField"));
    showParameter.setCustomParam("entryNumber",
        this.getView().getFormShowParameter().getCustomParam("entryNumber"));
    showParameter.setCustomParam("sourceBill", sourceBill);
    showParameter.setCustomParam("dyn_param",
        this.getView().getFormShowParameter().getCustomParam("dyn_param"));

    String dynFldDesc = (String) this.getModel().getValue(MAPPINGFILED);
    if (StringUtils.isNotEmpty(dynFldDesc)) {
      showParameter.setCustomParam("dynFldVal", this.getModel().getValue(MAPPING_DATA));
    }
    showParameter.setCloseCallBack(new CloseCallBack(this, MAPPINGFILED));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  /**
   * True only when this dialog was opened from fah_dyn_extfld_set; OK then returns a bare value
   * set instead of a single-branch wrapper.
   */
  public boolean isMultiBranch() {
    String parentFormId = this.getView().getFormShowParameter().getParentFormId();
    return "fah_dyn_extfld_set".equals(parentFormId);
  }

}

package kd.fi.ai;

/**
 * 科目核算维度项的取值设置
 */
public class VchTplAcctItemMap extends AbstractVchTplItemMap {
}

package kd.fi.ai;

/**
 * 现金流量主表项目核算维度项的取值设置
 */
public class VchTplMainItemMap extends AbstractVchTplItemMap {
}

/*
 * Names the three kinds of expression a template setting can hold.
 */
package kd.fi.ai;

/**
 * 表达式类型：取值公式、条件、动态文本（摘要）
 */
public enum ExpressionType {
    Formula,
    Condition,
    DynamicText
}

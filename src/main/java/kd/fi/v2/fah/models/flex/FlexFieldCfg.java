/*
 * Immutable config of one field of a flex structure: all values come in through the constructor,
 * and there are only getters.
 */
package kd.fi.v2.fah.models.flex;

/**
 * 弹性域结构中一个字段的配置：字段编码、名称、用途（0 输出，1 输入），及所属结构
 */
public class FlexFieldCfg {
    private final Long id;
    private final String number;
    private final String name;
    /**
     * usageType is held as a String, so the usage codes in the class doc are text, not numbers.
     */
    private final String usageType;
    /**
     * Back reference to the owning structure, kept as passed; it can be null because the
     * constructor does not check it.
     */
    private final FlexStrucCfg __parent;

    public FlexFieldCfg(Long id, String number, String name, String usageType, FlexStrucCfg parent) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.usageType = usageType;
        this.__parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getUsageType() {
        return usageType;
    }

    public FlexStrucCfg get__parent() {
        return __parent;
    }
}

/*
 * Immutable pair of id and number for a flex structure, set once in the constructor and only read
 * afterwards.
 */
package kd.fi.v2.fah.models.flex;

/**
 * 弹性域结构（fah_flex_struc_type）的配置
 */
public class FlexStrucCfg {
    private final Long id;
    private final String number;

    public FlexStrucCfg(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}

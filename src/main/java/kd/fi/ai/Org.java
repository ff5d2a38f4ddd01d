/*
 * Read-only org record: the constructor sets id, number and name, and the class offers only
 * getters for them.
 */
package kd.fi.ai;

/**
 * 组织（bos_org）
 */
public class Org {
    private long id;
    private String number;
    private String name;

    public Org(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}

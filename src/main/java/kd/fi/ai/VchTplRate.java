package kd.fi.ai;

/**
 * An entry's exchange rate: a fixed value ("fix": "1" or the book's "@autoCal") or a bill field ("field": exp), with its name.
 */
public class VchTplRate {
    private String sourcetype;
    private String fix;
    private String exp;
    private String name;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getFix() {
        return fix;
    }

    public void setFix(String fix) {
        this.fix = fix;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

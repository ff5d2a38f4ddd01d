package kd.fi.ai;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The common assist values of a voucher entry.
 */
public class ComAssistResultDataCol {
    private Set<ComAssistData> result = new LinkedHashSet<>();

    public Set<ComAssistData> getResult() {
        return result;
    }

    public void setResult(Set<ComAssistData> result) {
        this.result = result == null ? new LinkedHashSet<>() : result;
    }
}

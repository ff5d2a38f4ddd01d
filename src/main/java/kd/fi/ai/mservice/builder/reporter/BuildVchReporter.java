/*
 * Collects error messages in order; getErrors returns the list itself, so callers see and can
 * change it.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证生成报告：生成过程中发现的问题
 */
public class BuildVchReporter {
    private final List<String> errors = new ArrayList<>();

    public void addError(String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }
}

// Stand-in for the host platform (kd.bos): before the host's import turns one row of source data
// into a bill; the plug-in may rewrite the source data or cancel the row with a message, which the
// host reports (recorded here).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.standin.Recorder;

public class BeforeImportDataEventArgs extends EventObject {
    private Map<String, Object> sourceData = new LinkedHashMap<>();
    private Map<String, Object> option = new LinkedHashMap<>();
    private boolean cancel;
    private String cancelMessage;

    public BeforeImportDataEventArgs() {
        super("import");
    }

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option == null ? new LinkedHashMap<>() : option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** As the host's import hands it over: the row parsed as JSON objects and arrays. */
    public void setSourceData(Map<String, Object> sourceData) {
        this.sourceData = com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(sourceData));
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void setOption(Map<String, Object> option) {
        this.option = option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
        if (cancel) {
            Recorder.add("import: row cancelled: " + cancelMessage);
        }
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}

// Stand-in for the host platform (kd.bos): the user uploads files to an attachment control, or
// removes them: {"do": "upload", "key": control, "urls": [..], "remove": true}. The control's
// upload listeners hear upload/afterUpload (remove/afterRemove); each url entry is a map with "url"
// (a toolbar's upload hands over the URLs as they are).
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class Upload implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        Control control = runner.getView().getControl(a.getString("key"));
        List<Object> urls = new ArrayList<>();
        for (Object url : a.getJSONArray("urls")) {
            if (control instanceof kd.bos.form.control.Toolbar) {
                // a toolbar's upload (an import) hands over the URLs themselves
                urls.add(url);
                continue;
            }
            Map<String, Object> entry = new HashMap<>();
            entry.put("url", url);
            entry.put("name", String.valueOf(url).substring(String.valueOf(url).lastIndexOf('/') + 1));
            urls.add(entry);
        }
        boolean remove = a.getBooleanValue("remove");
        UploadEvent e = new UploadEvent(control, urls.toArray(), a.getString("callbackKey"));
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (l instanceof UploadListener) {
                if (remove) {
                    ((UploadListener) l).remove(e);
                    ((UploadListener) l).afterRemove(e);
                } else {
                    ((UploadListener) l).upload(e);
                    ((UploadListener) l).afterUpload(e);
                }
            }
        }
    }
}

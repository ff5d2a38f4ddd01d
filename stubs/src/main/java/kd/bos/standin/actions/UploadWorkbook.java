// Stand-in for the host platform (kd.bos): the user imports a workbook through a toolbar's import
// item: {"do": "uploadWorkbook", "key": toolbar, "name": "file.xlsx", "sheets": {sheet: [[cells]]}}.
// The workbook is written (xlsx, or xls for a ".xls" name) and kept by the file service; the
// toolbar's upload listeners hear its URL as a plain string. Without "sheets" no file is kept.
package kd.bos.standin.actions;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class UploadWorkbook implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        String url = "attachment/" + a.getString("name");
        JSONObject sheets = a.getJSONObject("sheets");
        if (sheets != null) {
            FileServiceFactory.keep(url, FileServiceFactory.writeWorkbook(url, sheets));
        }
        Control control = runner.getView().getControl(a.getString("key"));
        UploadEvent e = new UploadEvent(control, new Object[]{url}, null);
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (l instanceof UploadListener) {
                ((UploadListener) l).upload(e);
                if (e.isCancel()) {
                    runner.print("upload cancelled");
                    return;
                }
            }
        }
    }
}

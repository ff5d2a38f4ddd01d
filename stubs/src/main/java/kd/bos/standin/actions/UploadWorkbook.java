// Stand-in for the host platform (kd.bos): the user imports a workbook through a toolbar's import
// item: {"do": "uploadWorkbook", "key": toolbar, "name": "file.xlsx", "sheets": {sheet: [[cells]]}}.
// The workbook is written (xlsx, or xls for a ".xls" name) and kept by the file service; the
// toolbar's upload listeners hear its URL as a plain string. Without "sheets" no file is kept.
package kd.bos.standin.actions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class UploadWorkbook implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) throws Exception {
        String url = "attachment/" + a.getString("name");
        JSONObject sheets = a.getJSONObject("sheets");
        if (sheets != null) {
            try (Workbook wb = url.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                for (String name : sheets.keySet()) {
                    Sheet sheet = wb.createSheet(name);
                    JSONArray rows = sheets.getJSONArray(name);
                    for (int r = 0; r < rows.size(); r++) {
                        Row row = sheet.createRow(r);
                        JSONArray cells = rows.getJSONArray(r);
                        for (int c = 0; c < cells.size(); c++) {
                            if (cells.get(c) != null) {
                                row.createCell(c).setCellValue(cells.getString(c));
                            }
                        }
                    }
                }
                wb.write(bytes);
                FileServiceFactory.keep(url, bytes.toByteArray());
            }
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

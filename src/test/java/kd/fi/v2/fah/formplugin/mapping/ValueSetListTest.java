/*
 * Runs the value set list through scenarios of the host runner and checks each step's printed
 * output. The first test expects step 2 to refuse export with the one-row tip and no download. It
 * then expects step 4 to export the selected set to a workbook that is read back and checked, and
 * step 5 to offer a template. Step 6 should open the import log, step 7 should reject a workbook
 * whose field lies outside the set's structure, and step 8 should replace the stored values. The
 * second test expects export with no selected row to be cancelled.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

class ValueSetListTest {

    @Test
    void exportsOneSelectedSetAndImportReplacesValuesOnlyWhenWorkbookFits() throws Exception {
        // Every assertion passes the whole output as its JUnit message, so a failing check prints
        // all steps.
        String out = run("valset-list");
        assertTrue(step(out, 2).contains("仅支持选择一条数据执行。") && !step(out, 2).contains("download"), out);
        // The URL runs up to the first whitespace; its id= part is what
        // TempFileCache.getInputStream looks the bytes up by.
        Matcher m = Pattern.compile("download: (\\S+)").matcher(step(out, 4));
        assertTrue(m.find(), out);
        // The workbook is closed by try-with-resources; its bytes come from the temp file cache
        // the export saved into.
        try (Workbook wb = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(m.group(1)))) {
            Sheet sheet = wb.getSheet("VS_CUST");
            // DataFormatter gives each cell's text as displayed; rows and cells are zero-based, so
            // getRow(1).getCell(0) is the second row's first cell.
            DataFormatter f = new DataFormatter();
            assertEquals("客户", f.formatCellValue(sheet.getRow(1).getCell(0)));
            assertEquals("area", f.formatCellValue(sheet.getRow(2).getCell(1)));
            assertEquals("华南", f.formatCellValue(sheet.getRow(4).getCell(1)));
        }
        // The template file is named after the set's code, VS_CUST.
        assertTrue(step(out, 5).contains("download: ") && step(out, 5).contains("VS_CUST_template.xlsx"), out);
        assertTrue(step(out, 6).contains("billFormId=fah_flex_importlog") && step(out, 6).contains("datatypeid=[31]"), out);
        assertTrue(step(out, 7).contains("导入失败，请查看导入日志。") && step(out, 7).contains("status=2"), out);
        // The rejected workbook names a field, dept, outside the structure, and no fah_flex_mapval
        // row may be written in this step.
        assertTrue(step(out, 7).contains("字段“dept”不是其结构的字段") && !step(out, 7).contains("fah_flex_mapval"), out);
        assertTrue(step(out, 8).contains("showSuccessNotification: 导入成功。"), out);
        // On success the stored row 701 is deleted before the workbook's rows are inserted.
        assertTrue(step(out, 8).contains("deleted fah_flex_mapval 701"), out);
        // maptype 31 matches the datatypeid the import log was opened with in step 6.
        assertTrue(step(out, 8).contains("inserted fah_flex_mapval {id=100004, maptype=31, seq=2, cust=C004, area=西南}"), out);
        // With no seq=3, only the workbook's rows are kept and nothing beyond them is inserted.
        assertFalse(step(out, 8).contains("seq=3"), out);
    }

    @Test
    void exportWithoutSelectedSetAsksForOneRow() {
        String out = run("valset-list-export-without-selection");
        // Without a selected row the export never starts: the one-row tip shows and the operation
        // is cancelled.
        assertTrue(step(out, 1).contains("showTipNotification: 仅支持选择一条数据执行。") && step(out, 1).contains("operation export: cancelled"), out);
    }
}

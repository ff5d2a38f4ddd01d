/*
 * Runs the "import-vchtemplate" scenario and checks its transcript step by step. The import dialog
 * will not confirm until files are uploaded and then until an org is chosen. On the final step it
 * returns both values to its parent and closes.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ImportVchTemplatePluginTest {
    @Test
    void okReturnsUploadedFilesAndChosenOrgAfterCheckingBoth() {
        String out = run("import-vchtemplate");
        assertTrue(step(out, 1).contains("form: showTipNotification: 请上传需要导入的模板文件(*.zip)。"), out);
        // Two uploads are kept as one string joined by a semicolon, and step 7 returns that same
        // string as file.
        assertTrue(step(out, 4).contains("model: filename = /tempfile/b.zip;/tempfile/c.zip"), out);
        assertTrue(step(out, 5).contains("form: showTipNotification: 请选择导入核算组织。"), out);
        // only org 2 has the new permission on templates and an account book
        assertTrue(step(out, 6).contains("f7 rows: [2]"), out);
        assertTrue(step(out, 7).contains("form: returnDataToParent: {file=/tempfile/b.zip;/tempfile/c.zip, org=2}"), out);
        assertTrue(step(out, 7).contains("form: close"), out);
    }
}

/*
 * Opens data check and repair forms from buttons on this page. Each listed button is registered
 * for clicks, and a click opens the form mapped to its key in a new main tab, passing this page's
 * id along; btna only shows a message.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AICheckDataPlugin extends AbstractFormPlugin {

  @Override
  public void initialize() {

    super.initialize();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // A button not registered here never reaches click, so a new case in the switch also needs a
    // registration.
    Button btna = this.getControl("btna");
    btna.addClickListener(this);
    Button btnb = this.getControl("btnb");
    btnb.addClickListener(this);
    Button btnc = this.getControl("btnc");
    btnc.addClickListener(this);
    Button btnd = this.getControl("btnd");
    btnd.addClickListener(this);
    Button btnid = this.getControl("btnid");
    btnid.addClickListener(this);
    Button btnaccount = this.getControl("btnaccount");
    btnaccount.addClickListener(this);
    Button btndapw = this.getControl("btndapw");
    btndapw.addClickListener(this);

  }


  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    switch (key) {
      case "btna":
        this.getView().showMessage("Not yet implemented");
        break;
      case "btnb":
        checkPage("ai_autochecktool");

        break;
      case "btnc":
        checkPage("ai_dapshujuxiufu");
        break;
      case "btnd":
        checkPage("ai_dagoushuju");
        break;
      case "btnaccount":
        checkPage("ai_repairaccount");
        break;
      case "btndapw":
        checkPage("ai_clearDapwhite");
        break;
      case "btnid":
        checkPage("ai_xiufuvchtemplateid");

        break;
      default:
        break;
    }
  }

  /**
   * Opens pageId as a form in a new main tab, passing this page's id as custom parameter "pageId".
   */
  private void checkPage(String pageId) {
    FormShowParameter formShow = new FormShowParameter();
    formShow.setFormId(pageId);
    formShow.setCustomParam("pageId", this.getView().getPageId());
    formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(formShow);
  }


}

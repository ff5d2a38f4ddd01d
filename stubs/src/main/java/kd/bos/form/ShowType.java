// Stand-in for the host platform (kd.bos): where a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm, NewWindow, Floating, NewTabPage, ConfirmMessage,
    Default, InnerContent, NewBrowserPage
}

// Stand-in for the Kingdee platform's ShowType.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, Floating, NonModal, InCurrentForm, IFrame, NewTabPage
}

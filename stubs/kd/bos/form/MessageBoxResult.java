// Stand-in for the Kingdee platform's MessageBoxResult: the user's answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK
}

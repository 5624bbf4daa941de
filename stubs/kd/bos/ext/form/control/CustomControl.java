// Stand-in for the Kingdee platform's CustomControl: a custom (client-side) control; the data the server sends it
// is recorded, as the client would receive it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.host.HostLog;

public class CustomControl extends Control {

    public CustomControl(String key) {
        this.key = key;
    }

    public void setData(Object data) {
        HostLog.record("[custom " + key + "] data " + (data == null ? "null" : data.toString().length() + " chars"));
    }
}

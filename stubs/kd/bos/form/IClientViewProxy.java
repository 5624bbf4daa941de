// Stand-in for the Kingdee platform's IClientViewProxy: a view's service sending actions to the client; the host records them.
package kd.bos.form;

import java.util.Arrays;

import kd.bos.host.HostLog;

public class IClientViewProxy {

    private final String formId;

    public IClientViewProxy(String formId) {
        this.formId = formId;
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        HostLog.record("[" + formId + "] client " + key + "." + methodName + " " + Arrays.deepToString(args));
    }
}

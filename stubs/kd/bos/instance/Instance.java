// Stand-in for the Kingdee platform's Instance: the name of the running application and cluster.
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "taxc-bdtaxr");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}

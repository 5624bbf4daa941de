// The smallest subclasses a caller writes of the two abstract licence-checked import plugins: each supplies its app.
package host;

public final class ImportPlugins {

    private ImportPlugins() {
    }

    public static class Common extends kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin {
        @Override
        public String getAppId() {
            return "tcvat";
        }
    }

    public static class ZeroDeclare extends kd.taxc.bdtaxr.common.license.plugin.zerodeclare.AbstractLicenseCheckBatchImportPlugin {
        @Override
        public String getAppId() {
            return "tcvat";
        }
    }
}

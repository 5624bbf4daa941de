// Stand-in for the Kingdee platform's UploadOption: the options of the upload dialog a form shows.
package kd.bos.upload;

public class UploadOption {

    private boolean multiple;
    private String title;
    private String suffix;
    private int limitSize;

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setLimitSize(int limitSize) {
        this.limitSize = limitSize;
    }

    @Override
    public String toString() {
        return title + " (" + suffix + (multiple ? ", multiple" : "") + ", " + limitSize + " bytes)";
    }
}

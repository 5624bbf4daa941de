// Stand-in for the Kingdee platform's AbstractBasePlugIn: the base of base-data plugins.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}

// Stand-in for the Kingdee platform's IDesensitizeStrategy: masks a value.
package kd.bos.privacy;

import kd.bos.privacy.model.PrivacyEncryptModel;

public interface IDesensitizeStrategy {

    String desensitize(PrivacyEncryptModel model, String value);
}

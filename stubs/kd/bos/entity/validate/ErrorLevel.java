// Stand-in for the Kingdee platform's ErrorLevel: how bad a validation or operation error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}

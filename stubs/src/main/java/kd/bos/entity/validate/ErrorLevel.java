// Stand-in for the Kingdee platform's ErrorLevel: how serious a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info,
    Warning,
    Error,
    FatalError
}

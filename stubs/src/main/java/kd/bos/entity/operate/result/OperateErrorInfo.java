// Stand-in for the platform's error of an operation's validation (an error, not a warning).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return ErrorLevel.Error;
    }
}

// Stand-in for the platform's operation error entry: level and message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final ErrorLevel level;
    private final String message;

    public OperateErrorInfo(ErrorLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}

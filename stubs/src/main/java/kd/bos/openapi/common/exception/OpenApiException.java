// Stand-in for the Kingdee platform's OpenApiException: an open-API call failed.
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ApiErrorCode errorCode;

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}

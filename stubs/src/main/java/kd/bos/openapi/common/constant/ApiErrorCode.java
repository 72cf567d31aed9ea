// Stand-in for the Kingdee platform's ApiErrorCode: the open-API error codes.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    HTTP_INTERNAL_ERROR
}

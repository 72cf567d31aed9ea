/*
 * Holds the error codes for the AI prompt code: a success code, a code for an OpenAPI call that
 * timed out without a result, and a code for a failed synchronous call to the prompt service.
 */
package kd.bos.ext.ai.gai.core.code;

import kd.bos.exception.ErrorCode;

/**
 * GPT提示的错误码
 */
public class GaiErrorCode {

    public static final ErrorCode OK = new ErrorCode("0", "成功");

    public static final ErrorCode ERR_OPEN_API = new ErrorCode("gai.openapi.noresult", "OpenAPI调用超时，未获取到结果");

    public static final ErrorCode PROMPT_MS_SYNC_ERROR = new ErrorCode("gai.prompt.syncerror", "提示微服务同步调用异常");
}

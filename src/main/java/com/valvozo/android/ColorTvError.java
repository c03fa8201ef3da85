package com.valvozo.android;

/**
 * Why an ad or a content recommendation could not be loaded or shown.
 */
public class ColorTvError {

    public enum ErrorCode {
        NO_ADS(1),
        INTERNAL_SERVER_ERROR(2),
        NETWORK_ERROR(3),
        NO_AD_LOADED(4);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * A code the SDK does not know counts as a server error.
         */
        static ErrorCode forCode(int code) {
            for (ErrorCode errorCode : values()) {
                if (errorCode.code == code) {
                    return errorCode;
                }
            }
            return INTERNAL_SERVER_ERROR;
        }
    }

    private final ErrorCode errorCode;
    private final String errorMessage;

    public ColorTvError(ErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}

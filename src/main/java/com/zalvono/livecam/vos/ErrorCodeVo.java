/*
 * Error details: a numeric code and an object carrying two string parameters.
 */
package com.zalvono.livecam.vos;

public class ErrorCodeVo {
    private int code;
    private ErrorsVo errors;

    public int getCode() {
        return code;
    }

    public ErrorsVo getErrors() {
        return errors;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing ErrorCodeVo.
     */
    public class ErrorsVo {
        String param1;
        String param2;

        public String getParam1() {
            return param1;
        }

        public String getParam2() {
            return param2;
        }
    }
}

/*
 * Pairs a status code with a message; the S3 download task sets 500 or 200 on it and returns it as
 * JSON through Gson.
 */
package com.dorsaza.plugin.aws;

public class AWSResponse {
    private int codeResponse;
    private String msgResponse;

    /**
     * The only constructor, so both values must be given up front; the setters change them
     * afterwards.
     */
    public AWSResponse(int codeResponse, String msgResponse) {
        this.codeResponse = codeResponse;
        this.msgResponse = msgResponse;
    }

    public int getCodeResponse() {
        return codeResponse;
    }

    public void setCodeResponse(int codeResponse) {
        this.codeResponse = codeResponse;
    }

    public String getMsgResponse() {
        return msgResponse;
    }

    public void setMsgResponse(String msgResponse) {
        this.msgResponse = msgResponse;
    }

}

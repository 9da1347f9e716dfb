/*
 * Result frame, chosen when a frame's frameType is Result or its isResult is true. It keeps the
 * result as raw JSON together with its code and type strings.
 */
package net.dalsalix.mc.model.relay;

import com.google.gson.JsonElement;

public class WebSocketResultFrame extends WebSocketRequestFrame {

    /**
     * Left as a JsonElement rather than a typed object.
     */
    private JsonElement result;
    private String resultCode;
    private String resultType;

    
    public JsonElement getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResult(JsonElement value) {
        result = value;
    }

    public void setResultCode(String value) {
        resultCode = value;
    }

    public void setResultType(String value) {
        resultType = value;
    }

}

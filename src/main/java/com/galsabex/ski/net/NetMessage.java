package com.galsabex.ski.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 服务器返回的消息: {"state":0|1,"msg":"...","data":...}
 */
public class NetMessage {
    private int code;
    private String msg;
    private JsonElement data;

    public NetMessage(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        code = object.get(HttpConstant.KEY.KEY_STATE).getAsInt();
        JsonElement msgElement = object.get("msg");
        msg = (msgElement == null || msgElement.isJsonNull()) ? null : msgElement.getAsString();
        data = object.get("data");
    }

    /**
     * The state code, HttpConstant.VALUE.RESULT_SUCCESS (0) on success.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The JSON text of data (an account object, a list ...), null when the server sent none.
     */
    public String getData() {
        return (data == null || data.isJsonNull()) ? null : data.toString();
    }

    /**
     * The JSON text of one member of the data object, e.g. getData("SkiData"); null when absent.
     */
    public String getData(String key) {
        if (data == null || !data.isJsonObject()) {
            return null;
        }
        JsonElement element = data.getAsJsonObject().get(key);
        return (element == null || element.isJsonNull()) ? null : element.toString();
    }
}

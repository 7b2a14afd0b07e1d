package kr.ixtevio.lib.zoneplayer.data;

/**
 * Receives IntentDataParser's failures (IntentDataDefine.ERROR_* codes) and server messages.
 */
public interface IntentDataParserListener {
    void onParseFail(int errorCode);

    /**
     * Passes on a message from the server with the code it came with.
     */
    void onParseMessage(int code, String message);
}

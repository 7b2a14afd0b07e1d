package kr.obdafen.primary.player;

/**
 * Shared server keys, result codes and registration flags; classes implement this interface to use
 * the names without a prefix.
 */
public interface AppInterface {
    /**
     * 서버 응답 메시지 키
     */
    String JSON_KEY_META = "meta";
    String JSON_KEY_CODE = "code";
    String JSON_KEY_ERROR = "error";
    String JSON_KEY_CONTENTS = "contents";
    String JSON_KEY_APPVER = "appVer";

    /**
     * 서버 뱃지 카운트 키
     */
    String JSON_KEY_BADGE_COUNT = "badgeCount";

    /**
     * 서버 응답 메시지 값
     */
    int RESPONSE_OK = 0;

    /**
     * 앱 결과값
     */

    // 인증 필요
    int RESULT_AUTH_ERROR = -2;
    // 서버 응답 실패
    int RESULT_ERROR = -1;

    /**
     * 서버 context 키
     */
    String KEY_USER_ID = "userId";
    /**
     * These keys name the query parameters sent when registering the push token.
     */
    String KEY_PUSH_ID = "pushId";
    String KEY_DEVICE_ID = "deviceId";
    String KEY_DEVICE_MODEL = "deviceModel";
    String KEY_DEVICE_APP_VER = "deviceAppver";
    String KEY_DEVICE = "device";
    String KEY_DEVICE_OS = "deviceOs";
    String KEY_USE = "use";

    // 딥링크 전달 Key
    String KEY_LINK_URL = "linkUrl";

    // 구글 디바이스 등록 완료 여부
    String REGISTRATION_COMPLETE = "registrationComplete";

    // 구글 디바이스 등록 중 여부
    String REGISTRATION_GENERATING = "registrationGenerating";

    // 구글 디바이스 등록 준비 여부
    String REGISTRATION_READY = "registrationReady";
}

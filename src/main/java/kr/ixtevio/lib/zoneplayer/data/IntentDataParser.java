/*
 * Turns an incoming intent's URI into player or download request objects, and the URI host decides
 * which parser runs. The two play hosts go through parsePlayData, which first tries a server info
 * URL and falls back to the query string. The download host yields a list of ZoneDownloadReqData
 * built from a base64 JSON query, and the download-play host reads a URL-encoded JSON query. Every
 * parser looks keys up through paramKeyMap, which maps each lowercase key name to the spelling
 * actually seen in the latest query or JSON object, so lookups work whatever the letter case of
 * the input. Failures and server messages go to the optional listener, and isParseFinish records
 * that one was already reported so the play path does not try again; parseRequestContents is a
 * separate entry that fetches player data from a service URL.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 외부로 부터 넘어온 intent 에서 uri 를 추출하고 파라미터를 Parsing 하기 위한 클래스
 */

public class IntentDataParser implements IntentDataDefine, DownloadInterface {

	/**
	 * Optional receiver of onParseFail and onParseMessage; every report is skipped when it is
	 * null, so callers without a listener only see null results.
	 */
	private IntentDataParserListener 	listener;
	/**
	 * Maps each lowercase key from arrKeyPlaySet to the exact spelling found in the input,
	 * starting as "" for every key. Only keys already in the map are ever updated, and a spelling
	 * stays until a later query or JSON object with a differently cased match overwrites it, so
	 * this state carries over between parse calls on one instance.
	 */
	private HashMap<String, String> 	paramKeyMap;
	private Intent 						intent;								// Intent 정보를 가지고 있는 변수
	private Context 					context;							// Context 정보
	/**
	 * Set to true only when a failure or message was handed to a non-null listener; parsePlayData
	 * checks it to skip the query-string fallback, and nothing in this class sets it back to
	 * false.
	 */
	private boolean 					isParseFinish;						// 현재 파싱이 완료 되었는지 저장 하는 변수

	/**
	 * Leaves intent null, so parseIntentData on this instance reports ERROR_NO_INTENT and returns
	 * null, while parseRequestContents, which never reads the intent, still works.
	 */
	public IntentDataParser(Context _context) {
		this.context = _context;
		initParamKey();
	}

	/**
	 * initParamKey must run in every constructor because each parser reads paramKeyMap and would
	 * hit a missing map otherwise.
	 */
	public IntentDataParser(Context _context, Intent _intent) {
		this.context = _context;
		this.intent = _intent;
		initParamKey();
	}

	/**
	 * Chains to the two-argument constructor so the key map is built before the listener is
	 * stored.
	 */
	public IntentDataParser(Context _context, Intent _intent, IntentDataParserListener _listener) {
		this(_context, _intent);
		this.listener = _listener;
	}

	public boolean parseLocalVODURL() {
		String mrl = null;

		Uri uri = this.intent.getData();
		if (uri != null) {

			mrl = uri.getQueryParameter(this.paramKeyMap.get("mrl"));
			if (StringUtil.isBlank(mrl)) {
				mrl = uri.getQueryParameter(this.paramKeyMap.get("vodurl"));
			}

			if (StringUtil.isNotBlank(mrl)) {
				if (StringUtil.startsWith(mrl, "http://localhost") || StringUtil.startsWith(mrl, "file://")) {
					return true;
				}
			}
		}

		return false;
	}	
	
	/***
	 * intent 에서 데이터를 파싱
	 * 성공적으로 데이터를 파싱하였다면 ZonePlayerData 또는 ArrayList 로 데이터가 리턴되고,
	 * 실패한 경우 null, 리턴됩니다.
	 * callback 함수 onParseFail, onParseMessage 에서 결과 정보 확인 가능.
	 */
	public Object parseIntentData() {
		// Context 가 넘어오지 않는다면 null 리턴
		if (this.context == null)
			return null;

		// intent 정보를 이용하여 uri 객체 추출
		Uri uri = getUriFromIntent();

		// 파라미터 키 정보를 설정 한다.
		setParamKeyQueryString(Lib.getQueryParameterNames(uri));

		// 파싱할 URI 정보가 있다면 파싱을 실시
		if (uri != null) {
			// Host names come from string resources. Both host_play and host_player go to
			// parsePlayData and return ZonePlayerData, while host_download returns an ArrayList of
			// ZoneDownloadReqData, so callers must check the runtime type of the Object result.
			// The query's own key spellings were registered just above, so each parser starts with
			// a map matching this URI.
			if (StringUtil.equals(uri.getHost(), this.context.getString(R.string.host_play))) {
				return parsePlayData(uri);
			}
			else if (StringUtil.equals(uri.getHost(), this.context.getString(R.string.host_player))) {
				return parsePlayData(uri);
			}
			else if (StringUtil.equals(uri.getHost(), this.context.getString(R.string.host_download))) {
				// The download parser returns null when the data is missing or cannot be decoded,
				// or when the site or user ID is absent, and returns a possibly empty list
				// otherwise; it does not itself report those cases to the listener.
				return parseDownloadData(uri);
			}
			else if (StringUtil.equals(uri.getHost(), this.context.getString(R.string.host_download_play))) {
				// parseDownloadPlayData reports its own failures but never sets isParseFinish.
				return parseDownloadPlayData(uri);
			}
			else {
				// 최상위 도메인 정보가 다른 경우
				if (this.listener != null) {
					// Reached only for a URI whose host matches none of the four resources; an
					// intent whose data is null skips every branch and just returns null below.
					this.listener.onParseFail(ERROR_INVALID_INTENT);
				}
			}
		}

		// Null here means no intent, no data URI, or an unknown host, since matching hosts return
		// their parser's result above.
		return null;
	}
	
	/***
	 * 서비스 url 에서 데이터를 가져옴
	 * @param urlString : 기본 서비스 url
	 * @param extInfo : 부가 정보
	 * @param type : 요청 type
	 * @return : ZonePlayerData
	 */
	public ZonePlayerData parseRequestContents(String urlString, String extInfo, String type){
		// Fetches player data as JSON from a service URL. Unlike the intent parsers, it reads
		// fixed lowercase keys directly instead of going through paramKeyMap, and it requires
		// siteid, userid, vodurl and vodtitle.
		ZonePlayerData data = new ZonePlayerData();
		String requestURL = null;
		// A request URL is built only when both the base URL and extInfo are non-blank; otherwise
		// requestURL stays null and is passed on as is.
		if(StringUtil.isNotBlank(urlString) && StringUtil.isNotBlank(extInfo)){
			String paramAttach = "?";
			// The separator depends on whether the base already has a query. A base without one,
			// extInfo "a b" and type "1" give base?extinfo=a+b&type=1, while a base already
			// holding ?x=1 gets &extinfo=a+b&type=1 instead.
			if(StringUtil.contains(urlString, "?")){
				paramAttach = "&";
			}
			
			try {
				// extInfo is form-encoded as UTF-8, but type is appended exactly as given.
				requestURL = urlString+paramAttach +"extinfo="+URLEncoder.encode(extInfo, "UTF-8")+"&type="+type;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		String strData = new NetworkManager(this.context).httpGet(requestURL);
		
		// A blank or missing response ends the call with null and no listener report, unlike the
		// JSON failures further down.
		if(StringUtil.isBlank(strData))
			return null;
		
		JSONObject json = null;
		
		try{
			// Text that is not JSON also returns null without notifying the listener.
			json = new JSONObject(strData);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		
		try{
			String code = json.has("code") ? json.getString("code"):null;
			// A code of "0" means the server refused the request: its message, or a fixed Korean
			// fallback text, goes to onParseMessage and nothing is returned. Any other code, or
			// none at all, continues parsing.
			if(StringUtil.equals("0", code)){
				String message = json.has("message") ? json.getString("message"):
					"서비스를 실행할 수 없습니다. 고객센터로 연락바랍니다.";
				if(this.listener != null){
					isParseFinish = true;
					this.listener.onParseMessage(0, message);
				}
				return null;
			}
			
			// Each of the four required fields below ends the call with its own error code when
			// missing; isParseFinish is set only if a listener is present.
			if(json.has("siteid")){
				data.siteID = json.getString("siteid");
			}else{
				if(this.listener != null){
					isParseFinish = true;
					// SITEID 없음
					this.listener.onParseFail(ERROR_NO_SITE_ID);
				}
				return null;
			}
			
			if(json.has("userid")){
				data.userID = json.getString("userid");
			}else{
				if(this.listener != null){
					isParseFinish = true;
					// USER ID 값 없음
					this.listener.onParseFail(ERROR_NO_USER_ID);
				}
				return null;
			}
			
			if(json.has("vodurl")){
				data.mrl = json.getString("vodurl");
			}else{
				if(this.listener != null){
					isParseFinish = true;
					// VOD URL 없음
					this.listener.onParseFail(ERROR_NO_MRL);
				}
				return null;
			}
			
			// Optional fields are copied only when present and are left untouched otherwise,
			// unlike parsePlayDataByInfoURL, which fills absent ones with "".
			if(json.has("image-url")){
				data.imageURL = json.getString("image-url");
			}
			
			if(json.has("vodtitle")){
				data.playTitle = json.getString("vodtitle");
			}else{
				if(this.listener != null){
					isParseFinish = true;
					// PlayTitle 없음
					this.listener.onParseFail(ERROR_NO_TITLE);
				}
				return null;
			}
			
			if(json.has("courseid")){
				data.courseID = json.getString("courseid");
			}
			
			if(json.has("coursename")){
				data.courseName = json.getString("coursename");
			}
			
			if(json.has("lectureid")){
				data.lectureID = json.getString("lectureid");
			}
			
			if(json.has("lecturename")){
				data.lectureName = json.getString("lecturename");
			}
			
			if(json.has("reqversion")){
				data.reqVersion = json.getString("reqversion");
			}
			
			if(json.has("lmsurl")){
				data.lmsURL = json.getString("lmsurl");
			}
			
			if(json.has("lmsreqtime")){
				data.lmsTime = json.getString("lmsreqtime");
			}
			
			if(json.has("authurl")){
				data.authURL = json.getString("authurl");
			}
			
			if(json.has("authreqtime")){
				data.authTime = json.getString("authreqtime");
			}
			
			// One subtitle entry is always added, even when none of the three subtitle keys exist.
			SubtitlesData subData = new SubtitlesData();
			
			if(json.has("subtitlesurl")){
				subData.subtitlesURL = json.getString("subtitlesurl");
			}
			
			if(json.has("subtitlespath")){
				subData.subtitlesPath = json.getString("subtitlespath");
			}
			
			if(json.has("subtitlescharset")){
				subData.subtitlesCharSet = json.getString("subtitlescharset");
			}
			
			data.arrayListSubtitles.add(subData);
			
			if(json.has("playcurtime")){
				data.playCurTime = json.getString("playcurtime");
			}
			
			if(json.has("studytime")){
				data.studyTime = json.getString("studytime");
			}
			
			if(json.has("progresstime")){
				data.progressTime = json.getString("progresstime");
			}
			
			if(json.has("bookmarklist")){
				// Here bookmarklist is a comma-separated string of start times, split by
				// parseBookmarkList.
				data.arrayListBookmark = parseBookmarkList(json.getString("bookmarklist"));
			}
			
			if(json.has("extinfo")){
				data.extInfo = json.getString("extinfo");
			}
			
			// game_url and request_url fall back to "" so they are never left unset on success.
			if(json.has("game_url")){
				data.game_url = json.getString("game_url");
			}else{
				data.game_url = "";
			}
			
			if(json.has("request_url")){
				data.request_url = json.getString("request_url");
			}else{
				data.request_url = "";
			}
			
			return data;
		}catch(JSONException e){
			e.printStackTrace();
			// Any getString failure inside the block lands here and is reported as an invalid
			// info-URL response.
			if(this.listener != null){
				isParseFinish = true;
				// JSON 파싱 에러
				this.listener.onParseFail(ERROR_INVALID_INFO_URL_RESPONSE);
			}
		}
		return null;
	}

	/***
	 * intent 에서 URI 를 추출하는 함수
	 * 
	 * @return intent 가 없다면 null
	 */
	private Uri getUriFromIntent() {
		// A missing intent is reported here, so parseIntentData needs no check of its own; an
		// intent that has no data yields null with no report.
		if (this.intent == null) {
			if (this.listener != null) {
				this.listener.onParseFail(ERROR_NO_INTENT);
			}
			return null;
		}

		return this.intent.getData();
	}

	/**
	 * Tries the info-URL path first. When that returns null without a reported failure, as when
	 * the infourl parameter is absent or no listener is set, the same URI is parsed as a plain
	 * query string. Once a failure has been reported, isParseFinish blocks the fallback so the
	 * listener does not get a second error callback.
	 */
	private ZonePlayerData parsePlayData(Uri uri) {
		if (uri == null)
			return null;

		ZonePlayerData data = null;

		// Info URL 에서 데이터를 파싱
		data = parsePlayDataByInfoURL(uri);
		if (data != null) {
			return data;
		} else if (!this.isParseFinish) {
			// intent 에서 데이터를 파싱
			data = parsePlayDataByQueryString(uri);
			if (data != null)
				return data;
		}
		// data is always null at this point, since any non-null result was returned earlier.
		return data;
	}

	/**
	 * Builds the data from a server response. siteid and userid from the query are required, pid
	 * defaults to "", and a request built from them is sent to infourl. A blank infourl returns
	 * null without a report, which parsePlayData treats as the cue to use the query string
	 * instead.
	 */
	private ZonePlayerData parsePlayDataByInfoURL(Uri uri) {
		if (uri == null)
			return null;

		ZonePlayerData data = new ZonePlayerData();

		// 실행 데이터를 담고 있는 정보 URL 정보 추출
		String infoURL = uri.getQueryParameter(this.paramKeyMap.get("infourl"));
		if (StringUtil.isBlank(infoURL))
			return null;

		// 사이트 ID 정보 추출
		data.siteID = uri.getQueryParameter(this.paramKeyMap.get("siteid"));
		if (StringUtil.isBlank(data.siteID)) {
			if (this.listener != null) {
				this.isParseFinish = true;
				this.listener.onParseFail(ERROR_NO_SITE_ID);
			}
			return null;
		}

		// 사용자 ID 정보 추출
		data.userID = uri.getQueryParameter(this.paramKeyMap.get("userid"));
		if (StringUtil.isBlank(data.userID)) {
			if (this.listener != null) {
				this.isParseFinish = true;
				this.listener.onParseFail(ERROR_NO_USER_ID);
			}
			return null;
		}

		// 프로세스 ID 정보 추출
		data.pID = uri.getQueryParameter(this.paramKeyMap.get("pid"));
		if (StringUtil.isBlank(data.pID)) {
			// 현재 프로세스 ID 는 넘어오지 않아도 처리 가능하도록 설정
			data.pID = "";
		}

		// Info URL Request 관련 URL 생성
		String requestURL = getRequestInfoURL(infoURL, data.siteID, data.userID, data.pID);
		// getRequestInfoURL cannot return null here, because infoURL, siteID and userID were
		// checked non-blank and pID is at least "". A failed request returns the exception text,
		// which is non-blank and so goes on to the JSON parse below.
		String result = requestInfoURL(requestURL);
		if (StringUtil.isBlank(result)) {
			if (this.listener != null) {
				this.isParseFinish = true;
				this.listener.onParseFail(ERROR_NO_INFO_URL_RESPONSE);
			}
			return null;
		}

		JSONObject jsonObject = null;
		try {
			// String 결과 값을 JSONObject 로 변경
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			// Text that is not JSON, including such exception text, is passed whole to
			// onParseMessage rather than onParseFail, so the listener can show it.
			if (this.listener != null) {
				this.isParseFinish = true;
				this.listener.onParseMessage(ERROR_NO_INFO_URL_RESPONSE, result);
			}
			return null;
		}

		// JSONObject 를 이용하여 데이터를 추출 하기 위해
		// JSONObject key 값의 대소문자 타입을 확인 하고, Set 한다.
		setParamKeyJSONObject(jsonObject.keys());

		// Keys were re-registered from the response just above, so from here lookups use the
		// response's spelling. A key missing from the response keeps the spelling from the query,
		// or "" if none was seen.
		try {
			String code = jsonObject.has(this.paramKeyMap.get("code")) ? 
					jsonObject.getString(this.paramKeyMap.get("code")) : null;
			// A code of "0" stops parsing; the server's message, or the toast_no_service resource
			// text, goes to onParseMessage with code 0.
			if (StringUtil.equals("0", code)) {
				String message = jsonObject.has(this.paramKeyMap.get("message")) ? 
						jsonObject.getString(this.paramKeyMap.get("message")) :
						this.context.getString(R.string.toast_no_service);
				if (this.listener != null) {
					this.isParseFinish = true;
					this.listener.onParseMessage(0, message);
				}
				return null;
			}

			// 사이트 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("siteid")))
				data.siteID = jsonObject.getString(this.paramKeyMap.get("siteid"));

			// 사용자 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("userid")))
				data.userID = jsonObject.getString(this.paramKeyMap.get("userid"));

			// 프로세스 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("pid")))
				data.pID = jsonObject.getString(this.paramKeyMap.get("pid"));

			// 재생 URL 추출
			if (jsonObject.has(this.paramKeyMap.get("mrl"))) {
				// mrl wins over vodurl when both exist. Having neither is the only missing field
				// that fails this method, while siteid, userid and pid from the response simply
				// replace the query values when present.
				data.mrl = jsonObject.getString(this.paramKeyMap.get("mrl"));
			} else if (jsonObject.has(this.paramKeyMap.get("vodurl"))) {
				data.mrl = jsonObject.getString(this.paramKeyMap.get("vodurl"));
			} else {
				if (this.listener != null) {
					this.isParseFinish = true;
					this.listener.onParseFail(ERROR_NO_MRL);
				}
				return null;
			}

			//	미리보기 이미지
			if (jsonObject.has(this.paramKeyMap.get("image-url"))) {
				// Unlike the query-string path, each optional text field here falls back to ""
				// rather than staying null.
				data.imageURL = jsonObject.getString(this.paramKeyMap.get("image-url"));
			} else {
				data.imageURL = "";
			}

			// 강좌 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("courseid")))
				data.courseID = jsonObject.getString(this.paramKeyMap.get("courseid"));
			else
				data.courseID = "";

			// 강좌 타이틀 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("coursename")))
				data.courseName = jsonObject.getString(this.paramKeyMap.get("coursename"));
			else
				data.courseName = "";

			// 강의 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lectureid")))
				data.lectureID = jsonObject.getString(this.paramKeyMap.get("lectureid"));
			else
				data.lectureID = "";

			// 강의 타이틀 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lecturename")))
				data.lectureName = jsonObject.getString(this.paramKeyMap.get("lecturename"));
			else
				data.lectureName = "";

			// 요청 버전 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("reqversion")))
				data.reqVersion = jsonObject.getString(this.paramKeyMap.get("reqversion"));
			else
				data.reqVersion = "";

			// LMS URL 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lmsurl")))
				data.lmsURL = jsonObject.getString(this.paramKeyMap.get("lmsurl"));
			else
				data.lmsURL = "";

			// LMS 시간 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lmsreqtime")))
				data.lmsTime = jsonObject.getString(this.paramKeyMap.get("lmsreqtime"));
			else
				data.lmsTime = "";

			// 인증 URL 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("authurl")))
				data.authURL = jsonObject.getString(this.paramKeyMap.get("authurl"));
			else
				data.authURL = "";

			// 인증 시간 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("authreqtime")))
				data.authTime = jsonObject.getString(this.paramKeyMap.get("authreqtime"));
			else
				data.authTime = "";

			// Title 정보를 추출
			if (jsonObject.has(this.paramKeyMap.get("playtitle"))) 
				data.playTitle = jsonObject.getString(this.paramKeyMap.get("playtitle"));
			else if (jsonObject.has(this.paramKeyMap.get("vodtitle"))) 
				data.playTitle = jsonObject.getString(this.paramKeyMap.get("vodtitle"));
			else
				data.playTitle = "";

			// 자막 추출
			SubtitlesData subtitles = new SubtitlesData();

			// Only URL and charset are read here, not subtitlespath, and one entry is added even
			// if both are absent.
			if (jsonObject.has(this.paramKeyMap.get("subtitlesurl")))
				subtitles.subtitlesURL = jsonObject.getString(this.paramKeyMap.get("subtitlesurl"));

			if (jsonObject.has(this.paramKeyMap.get("subtitlescharset")))
				subtitles.subtitlesCharSet = jsonObject.getString(this.paramKeyMap.get("subtitlescharset"));

			data.arrayListSubtitles.add(subtitles);

			// 플레이 타임 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("duration-time"))) {
				data.durationTime = jsonObject.getString(this.paramKeyMap.get("duration-time"));
			}else{
				data.durationTime = "";
			}

			// 플레이 위치 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("playcurtime"))) {
				data.playCurTime = jsonObject.getString(this.paramKeyMap.get("playcurtime"));
			}
			else{
				data.playCurTime = "";
			}
			
			// 스터디 타임 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("studytime"))) {
				data.studyTime = jsonObject.getString(this.paramKeyMap.get("studytime"));
			}else{
				data.studyTime = "";
			}

			// 진도율 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("progresstime"))) {
				data.progressTime = jsonObject.getString(this.paramKeyMap.get("progresstime"));
			}else{
				data.progressTime = "";
			}
			
			// 북마크 off 여부 추출
			if (jsonObject.has(this.paramKeyMap.get("bookmarkoff"))) {
				data.bookmarkOff = jsonObject.getString(this.paramKeyMap.get("bookmarkoff"));
			}else{
				data.bookmarkOff	= "";
			}

			// 북마크 리스트 추출
			if (jsonObject.has(this.paramKeyMap.get("bookmarklist"))) {
				// Bookmarks are parsed only when present; otherwise arrayListBookmark keeps the
				// value ZonePlayerData starts with.
				data.arrayListBookmark = parseBookmarkList(jsonObject.getString(this.paramKeyMap.get("bookmarklist")));
			}
			
			// 확장 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("extinfo"))) {
				data.extInfo = jsonObject.getString(this.paramKeyMap.get("extinfo"));
			} else {
				data.extInfo = "";
			}
			
			// Game URL 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("game_url"))) {
				data.game_url = jsonObject.getString(this.paramKeyMap.get("game_url"));
			} else {
				data.game_url = "";
			}

			// 게임 정보 요청 URL 추출
			if (jsonObject.has(this.paramKeyMap.get("request_url"))) {
				data.request_url = jsonObject.getString(this.paramKeyMap.get("request_url"));
			} else {
				data.request_url = "";
			}

		} catch (JSONException e) {
			// A getString failure after the code check reports ERROR_NO_INFO_URL_RESPONSE, the
			// same code used for a blank response.
			e.printStackTrace();
			if (this.listener != null) {
				this.isParseFinish = true;
				this.listener.onParseFail(ERROR_NO_INFO_URL_RESPONSE);
			}
			return null;
		}

		// Reached only after an mrl was found; the title may be "" here.
		return data;
	}

	/**
	 * Reads every field from the intent URI itself after rewriting it. siteid, userid and an mrl
	 * or vodurl are required, and the rest are copied as they are, staying null when absent.
	 */
	private ZonePlayerData parsePlayDataByQueryString(Uri uri) {
		if (uri == null)
			return null;

		ZonePlayerData data = new ZonePlayerData();

		String uriString = uri.toString();

		// 전각 '＆#....;' 패턴을 '-' 로 대체
		String regex = "＆#....;";
		// Each full-width ampersand followed by '#', any four characters and ';' becomes one '-',
		// so "A＆#1234;B" turns into "A-B". DOTALL lets the four wildcard characters include line
		// breaks. The URI is then parsed again from the rewritten text so later lookups see the
		// replaced form.
		Pattern p = Pattern.compile(regex, Pattern.DOTALL);
		Matcher m = p.matcher(uriString);
		String strReplace = m.replaceAll("-");

		// Only an empty URI string returns null here, and it does so without a report.
		if (StringUtil.isBlank(strReplace))
			return null;

		Uri wrappedUri = Uri.parse(strReplace);

		// 사이트 ID 정보 추출
		data.siteID = wrappedUri.getQueryParameter(this.paramKeyMap.get("siteid"));
		if (StringUtil.isBlank(data.siteID)) {
			if (this.listener != null) {
				this.isParseFinish = true;
				this.listener.onParseFail(ERROR_NO_SITE_ID);
			}
			return null;
		}

		// 사용자 ID 정보 추출
		data.userID = wrappedUri.getQueryParameter(this.paramKeyMap.get("userid"));
		if (StringUtil.isBlank(data.userID)) {
			if (this.listener != null) {
				this.isParseFinish = true;
				this.listener.onParseFail(ERROR_NO_USER_ID);
			}
			return null;
		}

		// 프로세스 ID 정보 추출
		data.pID = wrappedUri.getQueryParameter(this.paramKeyMap.get("pid"));
		if (StringUtil.isBlank(data.pID)) {
			// 현재 프로세스 ID 는 넘어오지 않아도 처리 가능하도록 설정
			data.pID = "";
		}

		// VOD URL 객체를 추출하고, VOD URL 이 없다면 null 리턴
		data.mrl = wrappedUri.getQueryParameter(this.paramKeyMap.get("mrl"));
		// mrl is taken as is, while the vodurl fallback gets each space replaced with %20, so "a
		// b.mp4" becomes "a%20b.mp4". Blank in both reports ERROR_NO_MRL.
		if (StringUtil.isBlank(data.mrl)) {
			data.mrl = wrappedUri.getQueryParameter(this.paramKeyMap.get("vodurl"));
			if (StringUtil.isBlank(data.mrl)) {
				if (this.listener != null) {
					this.isParseFinish = true;
					this.listener.onParseFail(ERROR_NO_MRL);
				}
				return null;
			}
			else {
				data.mrl = data.mrl.replaceAll(" ", "%20");
			}
		}

		//	미리보기 이미지 추출
		data.imageURL = wrappedUri.getQueryParameter(this.paramKeyMap.get("image-url"));

		// 강좌 ID 정보 추출
		data.courseID = wrappedUri.getQueryParameter(this.paramKeyMap.get("courseid"));

		// 강좌 타이틀 정보 추출
		data.courseName = wrappedUri.getQueryParameter(this.paramKeyMap.get("coursename"));

		// 강의 ID 정보 추출
		data.lectureID = wrappedUri.getQueryParameter(this.paramKeyMap.get("lectureid"));

		// 강의 타이틀 정보 추출
		data.lectureName = wrappedUri.getQueryParameter(this.paramKeyMap.get("lecturename"));

		// 요청 버전 정보 추출
		data.reqVersion = wrappedUri.getQueryParameter(this.paramKeyMap.get("reqversion"));

		// LMS URL 정보 추출
		data.lmsURL = wrappedUri.getQueryParameter(this.paramKeyMap.get("lmsurl"));

		// LMS 시간 정보 추출
		data.lmsTime = wrappedUri.getQueryParameter(this.paramKeyMap.get("lmsreqtime"));

		// 인증 URL 정보 추출
		data.authURL = wrappedUri.getQueryParameter(this.paramKeyMap.get("authurl"));

		// 인증 시간 정보 추출
		data.authTime = wrappedUri.getQueryParameter(this.paramKeyMap.get("authreqtime"));

		// Title 정보 추출
		data.playTitle = wrappedUri.getQueryParameter(this.paramKeyMap.get("playtitle"));
		// playtitle is preferred and vodtitle is used only when it is blank, so the title can
		// still end up null.
		if (StringUtil.isBlank(data.playTitle))
			data.playTitle = wrappedUri.getQueryParameter(this.paramKeyMap.get("vodtitle"));

		// subtitles
		SubtitlesData subtitles = new SubtitlesData();

		// One subtitle entry is added even when all three values are null.
		subtitles.subtitlesURL = wrappedUri.getQueryParameter(this.paramKeyMap.get("subtitlesurl"));
		subtitles.subtitlesPath = wrappedUri.getQueryParameter(this.paramKeyMap.get("subtitlespath"));
		subtitles.subtitlesCharSet = wrappedUri.getQueryParameter(this.paramKeyMap.get("subtitlescharset"));

		data.arrayListSubtitles.add(subtitles);

		// 플레이 타임 정보 추출
		data.durationTime = wrappedUri.getQueryParameter(this.paramKeyMap.get("duration-time"));

		// 플레이 위치 정보 추출
		data.playCurTime = wrappedUri.getQueryParameter(this.paramKeyMap.get("playcurtime"));
		// 플레이 위치 메시지 표시 여부 ("0" 이거나 없으면 표시 안함)
		String isShowPlayCurTimeMsg = wrappedUri.getQueryParameter("isShowPlayCurTimeMsg");
		// This key is looked up by its literal spelling, not through paramKeyMap, so its case must
		// match exactly; any value other than "0", even an empty one, turns the message on.
		data.isShowPlayCurTimeMsg = (isShowPlayCurTimeMsg == null || isShowPlayCurTimeMsg.equals("0"))? false : true;
		
		// 스터디 타임 정보 추출
		data.studyTime = wrappedUri.getQueryParameter(this.paramKeyMap.get("studytime"));

		// 진도율 정보 추출
		data.progressTime = wrappedUri.getQueryParameter(this.paramKeyMap.get("progresstime"));

		// 확장 정보 추출
		data.extInfo = wrappedUri.getQueryParameter(this.paramKeyMap.get("extinfo"));
		
		// 북마크 off 여부 추출
		data.bookmarkOff = wrappedUri.getQueryParameter(this.paramKeyMap.get("bookmarkoff"));
		
		// 북마크 리스트 추출
		data.arrayListBookmark = parseBookmarkList(wrappedUri.getQueryParameter(this.paramKeyMap.get("bookmarklist")));
		
		// 로컬 재생 여부 추출
		data.isLocalPlay = wrappedUri.getQueryParameter(this.paramKeyMap.get("islocalplay"));
		
		// 콘텐츠 ID 추출
		data.fileID = wrappedUri.getQueryParameter(this.paramKeyMap.get("file-id"));
		
		// LMS ID 추출
		data.lmsID = wrappedUri.getQueryParameter(this.paramKeyMap.get("lmsid"));

		// DRM URL 추출
		data.drmURL = wrappedUri.getQueryParameter(this.paramKeyMap.get("drmauthurl"));
		
		// DRM TIME 추출
		data.drmTime = wrappedUri.getQueryParameter(this.paramKeyMap.get("drmauthtime"));

		// DRM ID 추출
		data.drmID = wrappedUri.getQueryParameter(this.paramKeyMap.get("drmauthid"));

		// Game URL 추출
		data.game_url = wrappedUri.getQueryParameter(this.paramKeyMap.get("game_url"));
		
		// request_url 추출
		data.request_url = wrappedUri.getQueryParameter(this.paramKeyMap.get("request_url"));

		// On success the returned ZonePlayerData can hold many null fields, because nothing below
		// the mrl check falls back to "".
		return data;
	}

	/***
	 * BOOKMARK 리스트 String 에서 , 기호를 기준으로 split 하여
	 * BookmarkData 에 add 하여 세팅해주는 함수
	 * @param bookListString
	 * @return ArrayList 리턴 값이 null이 발생하지 않도록 한다.
	 */
	private ArrayList<BookmarkData> parseBookmarkList(String bookListString) {
		//	북마크 문자열을 자바객체로 변환
		ArrayList<BookmarkData> bookList = new ArrayList<BookmarkData>();

		// Blank or null input gives an empty list, so callers never receive null.
		if (StringUtil.isBlank(bookListString))
			return bookList;

		// Splits on commas, trims each piece and numbers the pieces in order: "10, 25 ,40" becomes
		// three entries with index 0, 1 and 2 and start times "10", "25" and "40". String.split
		// drops trailing empty pieces, so "10,20," yields two entries, while "10,,20" keeps an
		// empty middle entry.
		String[] bookTemp = bookListString.split(",");
		for (int i = 0; i < bookTemp.length; i++) {
			BookmarkData data = new BookmarkData();
			data.index = i;
			data.startTime = bookTemp[i].trim();
			bookList.add(data);
		}

		return bookList;
	}

	/**
	 * Returns the JSON text carried by a download URI: the value of the data parameter if present,
	 * otherwise the whole query, base64-decoded. Null means there is no query, or the value fails
	 * decoding twice.
	 */
	private String getDecodedQueryFromUri(Uri uri) {
		if (uri == null)
			return null;

		// Uri 객체에서 Data 쿼리 스트링을 추출
		String jsonDataBase64 = uri.getQueryParameter("data");
		// A URI with no data parameter is treated as if its entire query were the base64 payload.
		if (jsonDataBase64 == null) {
			jsonDataBase64 = uri.getQuery();
		}
		
		if (jsonDataBase64 == null)
			return null;

		// 추출된 String 이 base64 형식이 아닌 경우를 대비 하여 try, catch 문으로 감싼다.
		String returnValue = null;
		try {
			// jsonDataBase64 문자열의 공백을 '+' 기호로 변환 후 base64 decode 실시
			jsonDataBase64 = StringUtil.replaceChars(jsonDataBase64, " ", "+");
			// The decoded bytes become a String in the platform default charset.
			returnValue = new String(Base64.decode(jsonDataBase64, Base64.NO_WRAP));
		} catch (Exception e) {
			try {
				// 오류 발생 시 jsonDataBase64 문자열 마지막에 '=' 이 존재 한다면 삭제 후 다시 처리 실시
				Lib.log("remove end with '=': " + jsonDataBase64);
				// The second attempt runs after StringUtil.removeEnd drops the trailing '='; a
				// value that still fails is logged and yields null.
				if (StringUtil.endsWith(jsonDataBase64, "="))
					jsonDataBase64 = StringUtil.removeEnd(jsonDataBase64, "=");
				returnValue = new String(Base64.decode(jsonDataBase64, Base64.NO_WRAP));
			} catch (Exception e2) {
				// 오류 발생 시 로그 처리 후 null 리턴
				Lib.log("zone-download data uri query base64 decode fail: " + jsonDataBase64);
				return null;
			}
		}
		
		return returnValue;
	}

	/**
	 * Builds one ZoneDownloadReqData per content entry. siteid and userid are required at the top
	 * level, and content entries come from the server when infourl is non-blank and ids is
	 * present, or else from an inline contents array. Null is returned when the data is missing or
	 * either ID is absent, and a list, possibly empty, otherwise.
	 */
	private ArrayList<ZoneDownloadReqData> parseDownloadData(Uri uri) {
		if (uri == null) {
			return null;
		}

		// data 쿼리를 추출하고 base64 decode
		String dataQuery = getDecodedQueryFromUri(uri);
		if (dataQuery == null) {
			// data 쿼리가 없거나 decode 에 실패한 경우
			return null;
		}

		// The list is created before parsing so that JSON errors still return a list rather than
		// null.
		ArrayList<ZoneDownloadReqData> list = new ArrayList<ZoneDownloadReqData>();

		try {
			String siteID = null;
			String userID = null;
			String infoURL = null;
			JSONObject jsonObjectData = null;
			JSONArray jsonArrayContents = null;

			jsonObjectData = new JSONObject(dataQuery);

			// Top-level spellings are registered before any lookup; each content entry
			// re-registers its own in parseDownloadReqData.
			setParamKeyJSONObject(jsonObjectData.keys());

			if (jsonObjectData.has(this.paramKeyMap.get("siteid"))) {
				siteID = jsonObjectData.getString(this.paramKeyMap.get("siteid"));
			}
			else {
				// 사이트 ID 정보가 없는 경우
				return null;
			}

			if (jsonObjectData.has(this.paramKeyMap.get("userid"))) {
				userID = jsonObjectData.getString(this.paramKeyMap.get("userid"));
			}
			else {
				// 사용자 ID 정보가 없는 경우
				return null;
			}

			if (jsonObjectData.has(this.paramKeyMap.get("infourl"))) {
				infoURL = jsonObjectData.getString(this.paramKeyMap.get("infourl"));
			}

			// A non-blank infourl takes precedence: the inline contents array is then ignored even
			// if present, and without ids no entries are produced.
			if (StringUtil.isNotBlank(infoURL)) {
				if (jsonObjectData.has(this.paramKeyMap.get("ids"))) {
					jsonArrayContents = requestInfoURL4JSONArray(siteID, userID, infoURL, jsonObjectData.getJSONArray(this.paramKeyMap.get("ids")));
				}
			}
			else if (jsonObjectData.has(this.paramKeyMap.get("contents"))) {
				jsonArrayContents = jsonObjectData.getJSONArray(this.paramKeyMap.get("contents"));
			}

			// 각 컨텐츠별 ZoneDownloadReqData 객체를 만든다.
			if (jsonArrayContents != null) {
				// Entries that parseDownloadReqData rejects are skipped, so the list can be
				// shorter than the array.
				for (int i = 0; i < jsonArrayContents.length(); i++) {
					JSONObject obj = jsonArrayContents.getJSONObject(i);
					ZoneDownloadReqData reqData = parseDownloadReqData(siteID, userID, obj);
					if (reqData != null)
						list.add(reqData);
				}
			}
		} catch (JSONException e) {
			// A JSON error stops the loop but keeps the entries already added, and the list is
			// still returned rather than null.
			Lib.log("DownloadItem JSONObject Parsing Error");
		}

		return list;
	}

	/**
	 * Sends the content IDs to infoURL and returns the contents array of its reply, whose body is
	 * base64 text of a JSON object. A body that fails base64 decoding, JSON that fails to parse,
	 * or a reply without contents gives null.
	 */
	private JSONArray requestInfoURL4JSONArray(String siteID, String userID, String infoURL, JSONArray contentIDs) {
		JSONArray returnValue = null;
		
		if (contentIDs == null)
			return null;
		
		String result = null;
		String decoded = null;
		
		try {
			String path = getInfoURLString4Download(siteID, userID, infoURL, contentIDs);
			result = requestInfoURLDownload(path);
			
			try {
				// If the body, or the exception text returned in its place by
				// requestInfoURLDownload, is not valid base64, it is logged and null is returned.
				decoded = new String(Base64.decode(result, Base64.DEFAULT));
			} catch (Exception e) {
				Lib.log("info url response: " + result);
				return null;
			}

			JSONObject object = new JSONObject(decoded);
			if (object.has("contents")) {
				returnValue = object.getJSONArray("contents");
			}
			
			return returnValue;
		} catch (JSONException e) {
			Lib.log("info url base64 decoded response: " + decoded);
		}
		
		return returnValue;
	}

	/**
	 * Packs siteid, userid, a fixed apptype and the ID array into a JSON object, base64-encodes
	 * its UTF-8 bytes without line breaks, and appends the result directly after '?' or '&' with
	 * no parameter name. For an infoURL that already holds a query, the payload follows '&'. A
	 * blank infoURL, siteID or userID, or a null array, returns null.
	 */
	private String getInfoURLString4Download(String siteID, String userID, String infoURL, JSONArray contentIDs) {
		if (StringUtil.isNotBlank(infoURL) &&
			StringUtil.isNotBlank(siteID) &&
			StringUtil.isNotBlank(userID) &&
			contentIDs != null) {
			
			//	다운로드 정보 요청 URL 생성
			StringBuilder dataURL = new StringBuilder();
			JSONObject jsonObject = new JSONObject();
			
			try {
				jsonObject.put("siteid", siteID);
				jsonObject.put("userid", userID);
				jsonObject.put("apptype", "AndroidPhone");
				jsonObject.put("ids", contentIDs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			dataURL.append(infoURL).append(infoURL.contains("?") ? "&" : "?");
			
			try {
				dataURL.append(Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP));
				return dataURL.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the response bytes as a String in the default charset, or the exception's message if
	 * the request throws, so callers receive text in both cases.
	 */
	private String requestInfoURLDownload(String path) {
		String result = null;
		NetworkManager network = new NetworkManager(this.context);
		try {
			// info url 로 부터 encoding String 리턴
			result = new String(network.httpGetBytes(path));
		} catch (Exception e) {
			// 오류 시 Exception Message 를 리턴
			result = e.getMessage();
		}
		return result;
	}
	
	/**
	 * Turns one content object into a ZoneDownloadReqData. A code of "0" reports the message and
	 * rejects the entry, as does a missing sitename or filename, or having neither filetitle nor
	 * lecturename. Other text fields mostly fall back to "", and numeric fields that fail to parse
	 * keep their previous value.
	 */
	private ZoneDownloadReqData parseDownloadReqData(String siteID, String userID, JSONObject jsonObjectContent) {
		if (jsonObjectContent == null)
			return null;

		// Spellings are registered from the raw object so that the code and message lookups below
		// match it.
		setParamKeyJSONObject(jsonObjectContent.keys());

		ZoneDownloadReqData data = new ZoneDownloadReqData();

		try {
			String code = jsonObjectContent.has(this.paramKeyMap.get("code")) ? 
					jsonObjectContent.getString(this.paramKeyMap.get("code")) : null;
			// Unlike the play parsers, this rejection does not set isParseFinish.
			if (StringUtil.equals("0", code)) {
				String message = jsonObjectContent.has(this.paramKeyMap.get("message")) ? 
						jsonObjectContent.getString(this.paramKeyMap.get("message")) :
						this.context.getString(R.string.toast_no_service);
				if (this.listener != null) {
					this.listener.onParseMessage(0, message);
				}
				return null;
			}

			data.siteID = siteID;
			data.userID = userID;
			
			// The whole object's JSON text is URL-decoded as UTF-8 and parsed again, so
			// percent-escaped values inside it come out decoded; URLDecoder also turns each '+'
			// into a space.
			String jsonData = jsonObjectContent.toString();
			String replacedData = StringUtil.replaceChars(jsonData, "% ", "%25");
			
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(URLDecoder.decode(replacedData, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Lib.log("UnsupportedEncodingException: " + jsonData);
			} catch (IllegalArgumentException e) {
				// A % that starts no escape shows the content is not encoded, so it is used as is.
				jsonObject = jsonObjectContent;
			}
			
			// Only the unsupported-charset case leaves jsonObject null, which rejects the entry.
			if (jsonObject == null)
				return null;

			// Spellings are registered again because the decoded object may be spelled differently
			// from the raw one.
			setParamKeyJSONObject(jsonObject.keys());

			if (jsonObject.has(this.paramKeyMap.get("reqversion"))) {
				data.reqVersion = jsonObject.getString(this.paramKeyMap.get("reqversion"));
			}

			// A missing sitename or filename rejects the entry without any listener report.
			if (jsonObject.has(this.paramKeyMap.get("sitename"))) {
				data.siteName = jsonObject.getString(this.paramKeyMap.get("sitename"));
			}
			else {
				// 사이트명 정보가 없는 경우
				return null;
			}

			if (jsonObject.has(this.paramKeyMap.get("filename"))) {
				data.fileName = jsonObject.getString(this.paramKeyMap.get("filename"));
			}
			else {
				// 파일명 정보가 없는 경우
				return null;
			}

			if (jsonObject.has(this.paramKeyMap.get("video-quality"))) {
				data.videoQuality = jsonObject.getString(this.paramKeyMap.get("video-quality"));
			}
			else {
				// A missing quality defaults to "L", with its name taken from the localized normal
				// resource.
				data.videoQuality = "L";
			}

			if (jsonObject.has(this.paramKeyMap.get("video-quality-name"))) {
				data.videoQualityName = jsonObject.getString(this.paramKeyMap.get("video-quality-name"));
			}
			else {
				data.videoQualityName = this.context.getResources().getString(R.string.normal);
			}

			// filetitle is preferred for lectureName, but lecturename, read again further down,
			// overwrites it whenever present.
			if (jsonObject.has(this.paramKeyMap.get("filetitle"))) {
				data.lectureName = jsonObject.getString(this.paramKeyMap.get("filetitle"));
			}
			else if (jsonObject.has(this.paramKeyMap.get("lecturename"))) {
				data.lectureName = jsonObject.getString(this.paramKeyMap.get("lecturename"));
			}
			else {
				// 컨텐츠 제목(파일 제목, 강의명) 정보가 없는 경우
				return null;
			}

			// 인증 여부 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("iscert"))) {
				try {
					// Parsed as a byte, so text outside -128..127, such as "300", or non-numeric
					// text falls back to 0; when the key is absent isCert is left untouched.
					data.isCert = Byte.parseByte(jsonObject.getString(this.paramKeyMap.get("iscert")));
				} catch (java.lang.NumberFormatException | JSONException e) {
					e.printStackTrace();
					data.isCert = 0;
				}
			}
			
			// 수강시작일
			try {
				// Times are parsed as long values; a bad value is logged, and certStartTime keeps
				// its prior value.
				if (jsonObject.has(this.paramKeyMap.get("cert-start-time")))
					data.certStartTime = Long.parseLong(jsonObject.getString(this.paramKeyMap.get("cert-start-time")));
			} catch (java.lang.NumberFormatException | JSONException e) {
				e.printStackTrace();
			}
			
			// 수강만료일
			try {
				if (jsonObject.has(this.paramKeyMap.get("cert-end-time")))
					data.certEndTime = Long.parseLong(jsonObject.getString(this.paramKeyMap.get("cert-end-time")));
			} catch (java.lang.NumberFormatException | JSONException e) {
				e.printStackTrace();
			}
			
			// 플레이 타임 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("duration-time"))) {
				// duration-time wins over totallength, and with neither present durationTime is
				// "".
				data.durationTime = jsonObject.getString(this.paramKeyMap.get("duration-time"));
			}
			else if (jsonObject.has(this.paramKeyMap.get("totallength"))) {
				data.durationTime = jsonObject.getString(this.paramKeyMap.get("totallength"));
			}
			else {
				// 기본값
				data.durationTime = "";
			}

			// Key 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("userkey"))) {
				data.userKey = jsonObject.getString(this.paramKeyMap.get("userkey"));
			} else {
				data.userKey = "";
			}
			
			// ETC 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("etcinfo"))) {
				data.etcInfo = jsonObject.getString(this.paramKeyMap.get("etcinfo"));
			} else {
				data.etcInfo = "";
			}

			// 확장 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("extinfo"))) {
				data.extInfo = jsonObject.getString(this.paramKeyMap.get("extinfo"));
			} else {
				data.extInfo = "";
			}
			
			// 프로세스 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("pid"))) {
				data.pID = jsonObject.getString(this.paramKeyMap.get("pid"));
			} else {
				// 현재 프로세스 ID 는 넘어오지 않아도 처리 가능하도록 설정
				data.pID = "";
			}

			// 강좌 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("courseid"))) {
				data.courseID = jsonObject.getString(this.paramKeyMap.get("courseid"));
			} else {
				data.courseID = "";
			}

			// 강좌명 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("coursename"))) {
				data.courseName = jsonObject.getString(this.paramKeyMap.get("coursename"));
			} else {
				data.courseName = "";
			}

			// 강좌 이미지 URL 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("courseimageurl"))) {
				data.courseImageURL = jsonObject.getString(this.paramKeyMap.get("courseimageurl"));
			} else {
				data.courseImageURL = "";
			}

			// 교수명 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("teachername"))) {
				data.teacherName = jsonObject.getString(this.paramKeyMap.get("teachername"));
			} else {
				data.teacherName = "";
			}

			// 강의 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lectureid"))) {
				data.lectureID = jsonObject.getString(this.paramKeyMap.get("lectureid"));
			} else {
				data.lectureID = "";
			}

			// 강의명 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lecturename"))) {
				data.lectureName = jsonObject.getString(this.paramKeyMap.get("lecturename"));
			}

			// 강의 이미지 URL 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lectureimageurl"))) {
				data.lectureImageURL = jsonObject.getString(this.paramKeyMap.get("lectureimageurl"));
			} else {
				data.lectureImageURL = "";
			}

			// 과정별 표시 순서 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("course-seq"))) {
				try {
					// A bad course-seq is logged and leaves courseSeq unchanged.
					data.courseSeq = Integer.parseInt(jsonObject.getString(this.paramKeyMap.get("course-seq")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}

			// 강의별 표시 순서 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lecture-seq"))) {
				try {
					// lecture-seq is preferred; sortseq is read only when lecture-seq is absent,
					// not when it fails to parse.
					data.lectureSeq = Integer.parseInt(jsonObject.getString(this.paramKeyMap.get("lecture-seq")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}
			else if (jsonObject.has(this.paramKeyMap.get("sortseq"))) {
				try {
					data.lectureSeq = Integer.parseInt(jsonObject.getString(this.paramKeyMap.get("sortseq")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}

			SubtitlesData subtitles;
			// 자막 정보 리스트
			if (jsonObject.has(this.paramKeyMap.get("subtitles-list"))) {
				// The raw array text is kept in jsonStringSubtitles, and each element that is a
				// JSON object also becomes a SubtitlesData with ID 0; other elements are skipped.
				data.jsonStringSubtitles = jsonObject.getJSONArray(this.paramKeyMap.get("subtitles-list")).toString();
				
				JSONArray subtitlesListJSON = jsonObject.getJSONArray(this.paramKeyMap.get("subtitles-list"));
		        // JSONArray 를 이용해서 JSONObject 를 추출하는 방법
				// subtitlesListJSON.get(i); 시 Object 객체 리턴 됨. JSONObject 로 변환 하기 위해 instanceof 사용
		        for(int j=0; j<subtitlesListJSON.length(); j++) {
		        	Object item = subtitlesListJSON.get(j);
		        	if(item instanceof JSONObject){
			            JSONObject jsonObj = (JSONObject) item;
			            
			            subtitles = new SubtitlesData();
			            subtitles.subtitlesID = 0;		            

						if (jsonObj.has(this.paramKeyMap.get("subtitlesurl"))) {
							subtitles.subtitlesURL = jsonObj.getString(this.paramKeyMap.get("subtitlesurl"));
						}

						if (jsonObj.has(this.paramKeyMap.get("subtitlescharset"))) {
							subtitles.subtitlesCharSet = jsonObj.getString(this.paramKeyMap.get("subtitlescharset"));
						}
			            			            
			            data.arrayListSubtitles.add(subtitles);	
		        	}	            
		        }				
			}
			else if (jsonObject.has(this.paramKeyMap.get("subtitlesurl"))) {
				// 자막정보 1개만 넘어오는 경우 처리
				subtitles = new SubtitlesData();

				// A single top-level subtitlesurl becomes one entry, and jsonStringSubtitles is
				// set to "".
				subtitles.subtitlesURL = jsonObject.getString(this.paramKeyMap.get("subtitlesurl"));

				if (jsonObject.has(this.paramKeyMap.get("subtitlescharset"))) {
					subtitles.subtitlesCharSet = jsonObject.getString(this.paramKeyMap.get("subtitlescharset"));
				}
												
				data.arrayListSubtitles.add(subtitles);
				data.jsonStringSubtitles = "";
			} else {
				data.jsonStringSubtitles = "";
			}

			// 컨텐츠 DRM 사용 여부 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("isdrmauth"))) {
				try {
					// Any value that does not parse as a byte counts as 0, the same as an absent
					// key.
					data.isDrmAuth = Byte.parseByte(jsonObject.getString(this.paramKeyMap.get("isdrmauth")));
				}
				catch (java.lang.NumberFormatException | JSONException e) {
					data.isDrmAuth = 0;
				}
			}
			else {
				data.isDrmAuth = 0;
			}

			// DRM 인증서버 URL
			if (jsonObject.has(this.paramKeyMap.get("drmauthurl"))) {
				data.drmURL = jsonObject.getString(this.paramKeyMap.get("drmauthurl"));
			} else {
				data.drmURL = "";
			}

			// DRM 인증시간
			if (jsonObject.has(this.paramKeyMap.get("drmauthtime"))) {
				data.drmTime = jsonObject.getString(this.paramKeyMap.get("drmauthtime"));
			} else {
				data.drmTime = "";
			}

			// DRM 인증아이디
			if (jsonObject.has(this.paramKeyMap.get("drmauthid"))) {
				data.drmID = jsonObject.getString(this.paramKeyMap.get("drmauthid"));
			} else {
				data.drmID = "";
			}

			// LMS URL
			if (jsonObject.has(this.paramKeyMap.get("lmsurl"))) {
				data.lmsURL = jsonObject.getString(this.paramKeyMap.get("lmsurl"));
			} else {
				data.lmsURL = "";
			}

			// LMS 시간
			if (jsonObject.has(this.paramKeyMap.get("lmsreqtime"))) {
				data.lmsTime = jsonObject.getString(this.paramKeyMap.get("lmsreqtime"));
			} else {
				data.lmsTime = "";
			}

			// 플레이 위치 추출
			if (jsonObject.has(this.paramKeyMap.get("playcurtime"))) {
				data.playCurTime = jsonObject.getString(this.paramKeyMap.get("playcurtime"));
			} else {
				data.playCurTime = "";
			}
			
			// 스터디 타임 추출
			if (jsonObject.has(this.paramKeyMap.get("studytime"))) {
				data.studyTime = jsonObject.getString(this.paramKeyMap.get("studytime"));
			} else {
				data.studyTime = "";
			}
			
			// 퍼센트 진도율 추출
			if (jsonObject.has(this.paramKeyMap.get("progresstime"))) {
				data.progressTime = jsonObject.getString(this.paramKeyMap.get("progresstime"));
			} else {
				data.progressTime = "";
			}
			
			// 북마크 정보(시간리스트) 추출
			if (jsonObject.has(this.paramKeyMap.get("bookmarklist"))) {
				ArrayList<BookmarkData> bookmark = 
						parseBookmarkList(jsonObject.getString(this.paramKeyMap.get("bookmarklist")));
				
				// Bookmarks are kept as text: the comma-separated times become BookmarkData
				// entries, and the list's toString result is stored.
				data.jsonStringBookmark = bookmark.toString();
			}
			else {
				data.jsonStringBookmark = "";
			}

			// 다운로드 URL 추출
			if (jsonObject.has(this.paramKeyMap.get("downurl"))) {
				data.downURL = jsonObject.getString(this.paramKeyMap.get("downurl"));
			} else {
				data.downURL = "";
			}

			// 강좌 URL 추출
			if (jsonObject.has(this.paramKeyMap.get("courseurl"))) {
				data.courseURL = jsonObject.getString(this.paramKeyMap.get("courseurl"));
			} else {
				data.courseURL = "";
			}
			
			// 최대사용시간 추출
			if (jsonObject.has(this.paramKeyMap.get("limit-use-time"))) {
				try {
					// A bad limit-use-time is logged and leaves limitUseTime unchanged.
					data.limitUseTime = Integer.parseInt(jsonObject.getString(this.paramKeyMap.get("limit-use-time")));
				}
				catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
				}
			}
			
			// 사용제한 메시지 추출
			if (jsonObject.has(this.paramKeyMap.get("use-limit-message"))) {
				data.useLimitMessage = jsonObject.getString(this.paramKeyMap.get("use-limit-message"));
			} else {
				data.useLimitMessage = "";
			}

		} catch (JSONException e) {
			// A JSON error partway through still returns data with the fields filled so far, not
			// null.
			e.printStackTrace();
		}

		// Null is returned only by the explicit rejections above.
		return data;
	}

	/**
	 * Reads a ZonePlayerData for playing downloaded content from a query that is itself
	 * URL-encoded JSON. siteid, userid, mrl and playtitle are required, each with its own error
	 * code, and none of these failures sets isParseFinish.
	 */
	private ZonePlayerData parseDownloadPlayData(Uri uri) {
		if (uri == null)
			return null;

		String jsonDataEncoded = null;
		String jsonDataDecoded = null;
		JSONObject jsonObject = null;
		ZonePlayerData data = new ZonePlayerData();

		try {
			// Uri 객체에서 Data 쿼리 스트링을 추출
			jsonDataEncoded = uri.getEncodedQuery();
			// A null query is decoded as "", which then fails the JSON parse below. For a query of
			// %7B%22siteid%22%3A%22S1%22%7D the decoded text is {"siteid":"S1"}, and any '+'
			// becomes a space.
			jsonDataDecoded = URLDecoder.decode(jsonDataEncoded == null ? "" : jsonDataEncoded, "UTF-8");

		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			if (this.listener != null) {
				this.listener.onParseFail(ERROR_DATA_URL_ENCODE);
			}
			return null;
		}

		try {
			jsonObject = new JSONObject(jsonDataDecoded);
		} catch (JSONException e) {
			if (this.listener != null) {
				// The decoded text is handed whole to onParseMessage when it is not JSON.
				this.listener.onParseMessage(ERROR_INVALID_INFO_URL_RESPONSE, jsonDataDecoded);
			}
			return null;
		}

		setParamKeyJSONObject(jsonObject.keys());

		try {
			String code = jsonObject.has(this.paramKeyMap.get("code")) ? 
					jsonObject.getString(this.paramKeyMap.get("code")) : null;
			// A code of "0" reports the server message, or the toast_no_service text, and returns
			// null.
			if (StringUtil.equals("0", code)) {
				String message = jsonObject.has(this.paramKeyMap.get("message")) ? 
						jsonObject.getString(this.paramKeyMap.get("message")) :
						this.context.getString(R.string.toast_no_service);
				if (this.listener != null) {
					this.listener.onParseMessage(0, message);
				}
				return null;
			}

			// 사이트 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("siteid"))) 
				data.siteID = jsonObject.getString(this.paramKeyMap.get("siteid"));
			else {
				if (this.listener != null) {
					this.listener.onParseFail(ERROR_NO_SITE_ID);
				}
				return null;
			}

			// 사용자 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("userid"))) 
				data.userID = jsonObject.getString(this.paramKeyMap.get("userid"));
			else {
				if (this.listener != null) {
					this.listener.onParseFail(ERROR_NO_USER_ID);
				}
				return null;
			}

			// 재생 URL 추출
			if (jsonObject.has(this.paramKeyMap.get("mrl"))) 
				data.mrl = jsonObject.getString(this.paramKeyMap.get("mrl"));
			else {
				if (this.listener != null) {
					this.listener.onParseFail(ERROR_NO_MRL);
				}
				return null;
			}

			// Title 정보를 추출
			if (jsonObject.has(this.paramKeyMap.get("playtitle"))) 
				data.playTitle = jsonObject.getString(this.paramKeyMap.get("playtitle"));
			else {
				// Only playtitle is accepted here, with no vodtitle fallback as in the other play
				// parsers.
				if (this.listener != null) {
					this.listener.onParseFail(ERROR_NO_TITLE);
				}
				return null;
			}

			// 콘텐츠 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("file-id"))) 
				data.fileID = jsonObject.getString(this.paramKeyMap.get("file-id"));
			else 
				data.fileID = null;

			// 자막 추출
			if (jsonObject.has(this.paramKeyMap.get("subtitles-list"))) {
				JSONArray subtitlesListJSON = jsonObject.getJSONArray(this.paramKeyMap.get("subtitles-list"));
		        // JSONArray 를 이용해서 JSONObject 를 추출하는 방법
		        for(int i=0; i<subtitlesListJSON.length(); i++) {
		            // Each element must be a JSON object, or getJSONObject throws and the outer
		            // catch rejects the whole call. Subtitle IDs follow array positions 0, 1, 2
		            // and so on, and the inner keys use literal lowercase names, not paramKeyMap.
		            JSONObject jsonObj = subtitlesListJSON.getJSONObject(i);
		            
		            SubtitlesData subData = new SubtitlesData();
		            subData.subtitlesID = i;

					if (jsonObj.has("subtitlesurl"))
						subData.subtitlesURL = jsonObj.getString("subtitlesurl");

					if (jsonObj.has("subtitlespath"))
						subData.subtitlesPath = jsonObj.getString("subtitlespath");

					if (jsonObj.has("subtitlescharset"))
			            subData.subtitlesCharSet = jsonObj.getString("subtitlescharset");
		            
		            
		            data.arrayListSubtitles.add(subData);		            
		        }
			}

			// LMS 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("lmsurl"))) 
				data.lmsURL = jsonObject.getString(this.paramKeyMap.get("lmsurl"));
			else 
				data.lmsURL = "";

			// lmsreqtime and playcurtime fall back to null, while lmsurl, progresstime and
			// studytime fall back to "".
			if (jsonObject.has(this.paramKeyMap.get("lmsreqtime"))) 
				data.lmsTime = jsonObject.getString(this.paramKeyMap.get("lmsreqtime"));
			else 
				data.lmsTime = null;

			// 시청정보 추출
			if (jsonObject.has(this.paramKeyMap.get("playcurtime"))) 
				data.playCurTime = jsonObject.getString(this.paramKeyMap.get("playcurtime"));
			else 
				data.playCurTime = null;

			// 퍼센트 진도율 추출
			if (jsonObject.has(this.paramKeyMap.get("progresstime"))) 
				data.progressTime = jsonObject.getString(this.paramKeyMap.get("progresstime"));
			else 
				data.progressTime = "";

			// 학습시간 추출
			if (jsonObject.has(this.paramKeyMap.get("studytime"))) 
				data.studyTime = jsonObject.getString(this.paramKeyMap.get("studytime"));
			else 
				data.studyTime = "";
			
			// 북마크 정보(시간리스트) 추출
			if (jsonObject.has(this.paramKeyMap.get("bookmarklist"))) {
				try {
					// Here bookmarklist is a JSON array of objects with title and time, unlike the
					// comma list in the other parsers. A malformed list is logged and keeps the
					// bookmarks already added, without failing the call.
					JSONArray jsonArrayBookmark = new JSONArray(jsonObject.getString(this.paramKeyMap.get("bookmarklist")));
					for (int i = 0; i < jsonArrayBookmark.length(); i++) {
						JSONObject obj = jsonArrayBookmark.getJSONObject(i);
						BookmarkData bookData = new BookmarkData();
						bookData.index = i;

						if (obj.has("title"))
							bookData.title = obj.getString("title");

						if (obj.has("time"))
							bookData.startTime = obj.getString("time");

						data.arrayListBookmark.add(bookData);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 확장 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("extinfo"))) {
				data.extInfo = jsonObject.getString(this.paramKeyMap.get("extinfo"));
			} else {
				data.extInfo = "";
			}

			// DRM 인증서버 URL
			if (jsonObject.has(this.paramKeyMap.get("drmauthurl"))) {
				data.drmURL = jsonObject.getString(this.paramKeyMap.get("drmauthurl"));
			} else {
				data.drmURL = "";
			}

			// DRM 인증시간
			if (jsonObject.has(this.paramKeyMap.get("drmauthtime"))) {
				data.drmTime = jsonObject.getString(this.paramKeyMap.get("drmauthtime"));
			} else {
				data.drmTime = "";
			}

			// DRM 인증아이디
			if (jsonObject.has(this.paramKeyMap.get("drmauthid"))) {
				data.drmID = jsonObject.getString(this.paramKeyMap.get("drmauthid"));
			} else {
				data.drmID = "";
			}

			// 컨텐츠 DRM 사용 여부 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("isdrmauth"))) {
				// getInt accepts a number or a numeric string; other values throw JSONException,
				// which rejects the whole call below.
				data.isDrmAuth =
						jsonObject.getInt(this.paramKeyMap.get("isdrmauth"));
			}
			else {
				data.isDrmAuth = 0;
			}

			// 프로세스 ID 정보 추출
			if (jsonObject.has(this.paramKeyMap.get("pid"))) {
				data.pID = jsonObject.getString(this.paramKeyMap.get("pid"));
			} else {
				// 현재 프로세스 ID 는 넘어오지 않아도 처리 가능하도록 설정
				data.pID = "";
			}

			// 최대사용시간 추출
			if (jsonObject.has(this.paramKeyMap.get("limit-use-time"))) {
				try {
					data.limitUseTime = jsonObject.getInt(this.paramKeyMap.get("limit-use-time"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// 사용제한 메시지 추출
			if (jsonObject.has(this.paramKeyMap.get("use-limit-message"))) {
				data.useLimitMessage = jsonObject.getString(this.paramKeyMap.get("use-limit-message"));
			} else {
				data.useLimitMessage = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (this.listener != null) {
				// Any other JSON failure in this block is reported as ERROR_INVALID_INTENT.
				this.listener.onParseFail(ERROR_INVALID_INTENT);
			}
			return null;
		}

		return data;
	}

	/**
	 * Behaves like requestInfoURLDownload but returns the text from httpGet. On an exception the
	 * message becomes the result, so a network error reaches parsePlayDataByInfoURL as a non-JSON
	 * response.
	 */
	private String requestInfoURL(String path) {
		String result = null;
		NetworkManager network = new NetworkManager(this.context);
		try {
			// info url 로 부터 encoding String 리턴
			result = network.httpGet(path);
		} catch (Exception e) {
			result = e.getMessage();
		}
		return result;
	}

	/**
	 * Builds the info-URL request by adding SiteID, UserID, PID, a fixed AppType and the Android
	 * ID as deviceinfo, with values appended as given. For an infoURL without a query, site S1,
	 * user U1 and an empty pid, the result ends in
	 * ?SiteID=S1&UserID=U1&PID=&AppType=AndroidPhone&deviceinfo= followed by the ID. An empty pid
	 * is allowed, and only a null one returns null.
	 */
	private String getRequestInfoURL(String infoURL, String siteID, String userID, String pID) {
		if (StringUtil.isBlank(infoURL) ||
			StringUtil.isBlank(siteID) ||
			StringUtil.isBlank(userID) ||
			pID == null)
			return null;

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(infoURL)
			.append(infoURL.contains("?") ? "&" : "?")
			.append("SiteID=")
			.append(siteID)
			.append("&UserID=")
			.append(userID)
			.append("&PID=")
			.append(pID)
			.append("&AppType=AndroidPhone")
			.append("&deviceinfo=")
			.append(Lib.getAndroidID(this.context));

		return stringBuffer.toString();
	}

	private void initParamKey() {
		this.paramKeyMap = new HashMap<String, String>();

		// Every key from arrKeyPlaySet is seeded with "", which lets the setParamKey methods
		// recognize known keys: get returns non-null only for them.
		for(String s : arrKeyPlaySet) {
			this.paramKeyMap.put(s, "");
		}
	}

	private void setParamKeyQueryString(Set<String> keySet) {
		if (keySet != null) {
			for (String key : keySet) {
				// Only keys already in the map are updated, so unknown query parameters are
				// ignored. For ?SiteID=S1 the entry siteid becomes "SiteID", and later lookups of
				// siteid ask for SiteID.
				if (this.paramKeyMap.get(StringUtil.lowerCase(key)) != null)
					this.paramKeyMap.put(StringUtil.lowerCase(key), key);
			}
		}
	}

	private void setParamKeyJSONObject(Iterator<String> keys) {
		if (keys != null) {
			while (keys.hasNext()) {
				String key = keys.next();
				// The same rule applies to JSON keys; if an object holds both SiteID and siteid,
				// the one iterated last wins.
				if (this.paramKeyMap.get(StringUtil.lowerCase(key)) != null)
					this.paramKeyMap.put(StringUtil.lowerCase(key), key);
			}
		}
	}
}

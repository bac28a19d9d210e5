package com.mitabex.auth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * License Check Class
 */
public class NamoLicenseChecker {

	// checktype 
	private static final String NLC_TYPE_NAMO   = "N";
	private static final String NLC_TYPE_INSIDE = "I";

	// properties
	private static boolean NLC_AUTH_FLAG             = false;  // Authorization info checked - TRUE : FALSE
	/**
	 * All status is static and shared by every request. The code and message keep whatever
	 * setErrorInformation last wrote, and only check_namo writes "0000" back.
	 */
	private static String	NLC_AUTH_CODE 			 = "0000"; // result code
	private static String   NLC_AUTH_MESSAGE         = "check ok";// result message
	private static boolean  NLC_AUTHENTICATED        = false;  // checking result - TRUE : FALSE
	private static Map<String, String> NLC_LICENSE_INFO = null;   // owner information by license
	/**
	 * When true, debug() prints to System.out, including decrypted serial, date and license
	 * values.
	 */
	private static boolean NLC_DEBUG                 = false;  // debug

	/**
	 * check null or emply
	 * @param aValue1 
	 * @return boolean
	 */
	private static boolean isEmpty(String aValue1) {
		if (aValue1 == null || "".equals(aValue1)) {
			return true;
		}
		return false;
	}
	
	/**
	 * print debugging message
	 * @param aMsg1
	 */
	private static void debug(String aMsg1) {
		if (NLC_DEBUG) System.out.println("[NamoLicenseChecker] " + aMsg1);
	}

	/**
	 * parse license info - <br>
	 * result string format : key1^value1|key2^value2|key3^value3 ...<br>
	 * result map : {key1=value1, key2=value2, key3=value3 ...}
	 * @param aParam1
	 * @return map
	 */
	private static Map<String, String> parseLicenseStr(String aParam1) {
		// aParam1 only has to be non-empty. The text that gets split is always the decrypted
		// AuthInfo.pbs_license.
		String strTemp;
		Map<String, String> mapTemp = new HashMap<String, String>();

		//license parsing
		try {
			if (!isEmpty(aParam1) && !isEmpty(strTemp = NamoEncrypt.decrypt_str(AuthInfo.pbs_license))) {
				String[] arrTemp1 = strTemp.split("\\|");
				for (int i = 0 ; i < arrTemp1.length ; i++) {
					// Only entries with exactly one '^' are kept. "A^1|B|C^2^3|D^" gives {A=1},
					// because split drops the trailing empty value of "D^". A repeated key keeps
					// its last value.
					String[] arrTemp2 = arrTemp1[i].split("\\^");
					if (arrTemp2 != null && arrTemp2.length == 2) {
						if (arrTemp2[1] == null) arrTemp2[1] = "";
						mapTemp.put(arrTemp2[0], arrTemp2[1]);
					}
				}
			}
		} catch (Exception e) {
		}

		return mapTemp;
	}	

	/**
	 * 배열로 문자열을 받아 formatter string으로 만들어 주는 함수.
	 * null 값을 ""로 대체하여 NPE 발생을 막아준다.
	 * @param aFormat : formatter string
	 * @param aParams : parameter string
	 * @return
	 */
	private static String formatNull(String aFormat, Object... aParams) {
		// Nulls are replaced in the caller's array, so %s prints "" instead of "null". A null
		// meant for %d would still fail, because "" is not a number.
		for (int i = 0 ; i < aParams.length ; i++) {
			if (aParams[i] == null) aParams[i] = "";
		}		
		return String.format(aFormat, aParams);
	}
	
	/**
	 * initialize
	 */
	private static void init() {
		// Runs only while the map is null. The map is assigned before parsing, so a failure here
		// is not retried on later calls.
		if (NLC_LICENSE_INFO == null) {
			NLC_LICENSE_INFO = new HashMap<String, String>();
			debug("init NamoLicenseChecker...");
			
			// decrypt and parse license
			debug("licenseString : " + AuthInfo.pbs_license);	
			try {
				if (!isEmpty(AuthInfo.pbs_license)) {
					NLC_LICENSE_INFO = parseLicenseStr(AuthInfo.pbs_license);
				}				 
				
				if (!isEmpty(AuthInfo.pbs_sw_no)) {
					// Added after parsing, so it overrides any SW_NO entry from the license
					// string.
					NLC_LICENSE_INFO.put("SW_NO", NamoEncrypt.decrypt_return(AuthInfo.pbs_sw_no));
				}
				
			} catch (Exception e) {
				setErrorInformation("2011");
			}
			debug("-> NLC_LICENSE_INFO : " + NLC_LICENSE_INFO);
		}
	}
	
	/**
	 * license checking function.
	 * @param aRequest
	 * @return boolean
	 */
	public static boolean check(HttpServletRequest aRequest) {
		init();

		try {
			// Re-checks on every call until one succeeds. After that, the cached true is returned
			// without looking at the request.
			if (!NLC_AUTH_FLAG || !NLC_AUTHENTICATED) {
				String checkType = NamoEncrypt.decrypt_return(AuthInfo.pbs_type);
				debug("check product license ...");
				debug("check type - " + checkType);

				// A matching serial constant selects the date-only test check before checkType is
				// consulted. An unknown checkType leaves NLC_AUTHENTICATED unchanged.
				if ("l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr".equals(AuthInfo.pbs_serial_no)) {
					// for test version ------------------------------------------------------------
					NLC_AUTHENTICATED = check_test();
				} else if (NLC_TYPE_NAMO.equals(checkType)) {
					// for external	-----------------------------------------------------------------
					NLC_AUTHENTICATED = check_namo(aRequest);					
				} else if (NLC_TYPE_INSIDE.equals(checkType)) {
					// for inside --------------------------------------------------------------
					NLC_AUTHENTICATED = check_inside(aRequest);
				}
				
				NLC_AUTH_FLAG = true;
			}
			
		} catch (Exception e) {
			setErrorInformation("2011");
		}
		
		return NLC_AUTHENTICATED;
	}
	
	/**
	 * get error code
	 * @return String with 4 length string : 0000(result ok), error code String
	 */
	public static String getCode() {
		return NLC_AUTH_CODE;
	}
	
	/**
	 * get error message
	 * @return String
	 */
	public static String getMessage() {
		return NLC_AUTH_MESSAGE;
	}
	
	/**
	 * get remote license information
	 * @param aRequest
	 * @param aLicense
	 * @return String
	 */
	private static String getRemoteLicenseInfo(HttpServletRequest aRequest, String aLicense) {
		OutputStreamWriter iosw = null;
		BufferedReader ibr = null;
		StringBuffer ibuf = new StringBuffer();
		
		try {
			// pdu format - PRODUCT_KEY^product key|LICENSE^license value|SW_NO^sw_no value|TIMESTAMP^timestamp value
			String strPdu = NamoEncrypt.encrypt(formatNull("PRODUCT_KEY^%s|LICENSE^%s|SW_NO^%s|TIMESTAMP^%d", 
					NLC_LICENSE_INFO.get("PRODUCT_KEY"), AuthInfo.pbs_license, NLC_LICENSE_INFO.get("SW_NO"), System.currentTimeMillis() / 1000L));
			
			URLConnection oCon = new URL("http://lcs.vendor.example/lcsapi/CMD202/format/json").openConnection();
			// The calling page's URL goes out as the referer. The body is posted form-style as
			// PDU=<url-encoded encrypted text>.
			oCon.setRequestProperty("referer", aRequest.getRequestURL().toString());
			oCon.setDoOutput(true);
			
			iosw = new OutputStreamWriter(oCon.getOutputStream());
			iosw.write("PDU=" + URLEncoder.encode(strPdu, "utf-8"));
			iosw.flush();
			
			ibr = new BufferedReader(new InputStreamReader(oCon.getInputStream(), "UTF-8"));
			String sLine;
			while ((sLine = ibr.readLine()) != null) {
				ibuf.append(sLine);
			}

			iosw.close(); ibr.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iosw != null) try {iosw.close();} catch (Exception e) { }
			if (ibr  != null) try {ibr.close();} catch (Exception e) { }
		}
		
		debug("getRemoteLicenseInfo : input  - " + aLicense);
		debug("getRemoteLicenseInfo : return - " + ibuf.toString());
		return ibuf.toString();
	}
	
	/**
	 * parse license information.
	 * license information string : {"KEY1":"encrypted value1","KEY2":"encrypted value2", ...}
	 * @param aJSON
	 * @return Map<String, String>
	 */
	private static Map<String, String> parseLicenseJSONResult(String aJSON) {
		Map<String, String> mapTemp = new HashMap<String, String>();
		try {
			// Handles only a flat object. Braces and quotes are stripped, "\/" becomes "/", and
			// the text is split on ',' then ':'. A value containing either character is dropped.
			// {"SUCC":"x"} yields SUCC=decrypt_return("x").
			aJSON = aJSON.replaceAll("\\{|\\}|\"", "").replaceAll("\\\\/", "/");
			String[] arrTemps = aJSON.split(",");
			for (int i = 0 ; i < arrTemps.length ; i++) {
				if (isEmpty(arrTemps[i])) continue;
				
				String[] arrTemp = arrTemps[i].split(":");
				if (arrTemp != null && arrTemp.length == 2) {
					mapTemp.put(arrTemp[0], NamoEncrypt.decrypt_return(arrTemp[1]));
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		debug("parseLicenseJSONResult : result " + mapTemp);
		return mapTemp;
	}
	
	
	/**
	 * set error code and message
	 * @param aErrCode
	 */
	private static void setErrorInformation(String aErrCode) {
		// Codes not listed, such as "0013" or null, read "ERROR : 0013 - UNKNOWN ERROR". The
		// message is also written to System.err.
		NLC_AUTH_CODE = aErrCode;
		String strTemp = "UNKNOWN ERROR"; // 기타오류
		
		NLC_AUTH_MESSAGE = "ERROR : " + NLC_AUTH_CODE + " - ";
		if ("0001".equals(aErrCode)) strTemp = "INVALID_PARAMETER"; // 파라미터가 부족 또는 잘못된 자료형
		if ("0002".equals(aErrCode)) strTemp = "EXPIRED_REQUEST";   // IP 접근 유효성 확인
		if ("0003".equals(aErrCode)) strTemp = "NOT_FOUND_PRODUCT_KEY"; // KEY값 유효성 확인
		if ("0004".equals(aErrCode)) strTemp = "UNACTIVE_PRODUCT_KEY"; // KEY값 유효성 확인 : updated product info not yet
		if ("0006".equals(aErrCode)) strTemp = "INVALID_HOST";      // DOMAIN 유효성 확인
		if ("0009".equals(aErrCode)) strTemp = "MAX_UPDATE";        // 업데이트 횟수 초과
		if ("0010".equals(aErrCode)) strTemp = "EXPIRED_PRODUCT_KEY";// 제품 사용기간 종료
		if ("0012".equals(aErrCode)) strTemp = "INVALID_SW_NO";     // 부여된 SW NUMBER가 일치하지 않음
		if ("2011".equals(aErrCode)) strTemp = "INVALID_LICENSE";   // 사용권 유무 확인
		if ("9000".equals(aErrCode)) strTemp = "UNKNOWN";           // 알 수 없는 오류
		if ("9001".equals(aErrCode)) strTemp = "EXPIRED_LICENSE";   // 사용권 만료
		NLC_AUTH_MESSAGE += strTemp;
		
		System.err.println(NLC_AUTH_MESSAGE);
	}

	/***********************************************************************
	 * 테스트버전 체크 : for test --------------------------------------------------------------
	 * 1. 시스템의 현재일자를 구한다.
	 * 2. 저장된 종료일자와 비교한다.
	 * 3. 현재일자가 종료일자 이전이면 통과.
	 * ---------------------------------------------------------------------
	 */
	private static boolean check_test() {
		boolean bResult = false;
		debug("check_test : expiredate from file    - " + AuthInfo.pbs_expire_date);
		
		try {
			String strDateExpire = NamoEncrypt.decrypt_return(AuthInfo.pbs_expire_date).replaceAll("\\.", "").replaceAll("-", "").replaceAll(" ", "");
			debug("check_test : expiredate from file(dec)-" + strDateExpire);
			
			if (!strDateExpire.isEmpty()) {
				// yyyyMMdd integers compare in calendar order because the fields run from largest
				// to smallest. The expiry day itself still passes (<=). Uses the default time
				// zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				int dt_now = Integer.parseInt(df.format(new Date()));
				int dt_expire = Integer.parseInt(strDateExpire);
	
				debug("check_test : date_now    - " + dt_now);
				debug("check_test : date_expire - " + dt_expire);
	
				if (dt_now <= dt_expire) {
					debug("check_test : OK TO USE!!");
					bResult = true;
				} else {
					debug("check_test : EXPIRED!!");
					setErrorInformation("9001"); // EXPIRED
				}
			} else {
				setErrorInformation("2011");
			}
		} catch (Exception e) {
			setErrorInformation("2011");
		}
		return bResult;
	}
	
	/***********************************************************************
	 * 외부버전 체크 : (for external)-----------------------------------------------------------------
	 * 1. LCS에 기 라이센스 문자열을 보내어 결과값을 받는다.
	 * 2. 받은 결과값에 따라 처리한다.
	 * ---------------------------------------------------------------------
	 */
	private static boolean check_namo(HttpServletRequest aRequest) {
		boolean bResult = false;
		
		try {			
			// A missing SUCC key leaves the code null, which fails the "0000" test and gives
			// "ERROR : null - UNKNOWN ERROR". The exception thrown below is caught in this method
			// and only printed.
			NLC_AUTH_CODE = parseLicenseJSONResult(
					getRemoteLicenseInfo(aRequest, AuthInfo.pbs_license)
			).get("SUCC");

			if (!"0000".equals(NLC_AUTH_CODE)) {
				setErrorInformation(NLC_AUTH_CODE);
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}
			
			bResult = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * Tried in order, and the first non-empty value other than "unknown" wins. A comma-separated
	 * forwarded list is returned as a whole.
	 */
	private static final String[] HEADERS_TO_TRY = {
		"X-Forwarded-For",
		"Proxy-Client-IP",
		"WL-Proxy-Client-IP",
		"HTTP_X_FORWARDED_FOR",
		"HTTP_X_FORWARDED",
		"HTTP_X_CLUSTER_CLIENT_IP",
		"HTTP_CLIENT_IP",
		"HTTP_FORWARDED_FOR",
		"HTTP_FORWARDED",
		"HTTP_VIA",
		"REMOTE_ADDR" };

	/**
	 * first usable client ip header value, otherwise the remote address
	 * @param request
	 * @return client ip address
	 */
	public static String getClientIpAddress(HttpServletRequest request) {
		for (String header : HEADERS_TO_TRY) {
			String ip = request.getHeader(header);
			if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
				return ip;
			}
		}
		return request.getRemoteAddr();
	}

	/***********************************************************************
	 * 사내버전 체크 : for inner-----------------------------------------------------------------
	 * 1. 사내용 라이센스 정보(일련번호/도메인/활성일자/만료일자)를 가져온다.
	 * 2. 일련번호, 도메인(또는 IP), 사용기간을 차례로 확인한다.
	 * ---------------------------------------------------------------------
	 */
	private static boolean check_inside(HttpServletRequest aRequest) {
		boolean bResult = false;
		
		try {
			String serialno_file = NamoEncrypt.decrypt_return(AuthInfo.pbs_serial_no);
			
			debug("check_inside : serialNo from file    - " + serialno_file);
			debug("check_inside : serialNo from license - " + NLC_LICENSE_INFO.get("SERIAL_NO"));
			
			// 파일에 있는 시리얼번호와 띄어진 라이센스의 시리얼번호를 비교
			if (isEmpty(serialno_file) || !serialno_file.equals(NLC_LICENSE_INFO.get("SERIAL_NO"))) {
				setErrorInformation("0013");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}

			// 서버의 domain과 해당 라이센스의 domain을 비교한다.
			String strDomains = NLC_LICENSE_INFO.get("DOMAIN");
			boolean bCheckDomain = false;

			if (!isEmpty(strDomains)) {
				// DOMAIN holds '/'-separated entries. When it is empty, bCheckDomain stays false
				// and the check ends with 0006.
				String[] domains = strDomains.split("\\/");
				String domain_by_request = "";
				String infoDomainInRefer = aRequest.getHeader("referer");
				
				debug("check domain : domain by referer - " + infoDomainInRefer);
				debug("check domain : domain by servername - " + aRequest.getServerName());

				if (infoDomainInRefer != null) {
					// 서버의 domain 획득
					Pattern p = Pattern.compile("\\w+://([^/:]+)");
					Matcher m = p.matcher(infoDomainInRefer);
					if (m.find()) {
					    domain_by_request = m.group(1);
					}
					debug("check domain : domain by request - " + domain_by_request);

					for (String domain : domains) {
						if (domain != null && domain_by_request.endsWith(domain)) {
							bCheckDomain = true;
							break;
						}
					}
				} else {
					// domain check
					String serverName = aRequest.getServerName();
					for (String domain : domains) {
						if (domain != null && serverName.endsWith(domain)) {
							bCheckDomain = true;
							break;
						}
					}
				}
				
				// additionaly, ip check
				if (!bCheckDomain) {
					String ip_by_request = getClientIpAddress(aRequest);
					debug("check ip : client ip addr by request - " + ip_by_request);
					
					for (String domain : domains) {
						if (domain != null) {							
							// 앞부분이 주어진 도메인과 일치하는지 확인
							if (!domain.endsWith(".")) domain += ".";
							if (ip_by_request.startsWith(domain)) {
								bCheckDomain = true;
								
								break;	
							}							
						}
					}
				}
			}
			
			if (!bCheckDomain) {
				setErrorInformation("0006");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}
			
			long dt_now = System.currentTimeMillis();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			// The limit is ACTIVE_DATE in millis plus EXPIRE_DATE in millis when that is set. A
			// missing ACTIVE_DATE throws and returns false without setting a code.
			long dt_limit = df.parse(NLC_LICENSE_INFO.get("ACTIVE_DATE")).getTime() +
					(isEmpty(NLC_LICENSE_INFO.get("EXPIRE_DATE")) ? 0 : df.parse(NLC_LICENSE_INFO.get("EXPIRE_DATE")).getTime());

			if (dt_now < dt_limit) {
				setErrorInformation("0010");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}

			// 모두 ok일 경우...---------------------------------------------------
			bResult = true;

		} catch (NamoLicenseCheckerException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bResult;
	}

}

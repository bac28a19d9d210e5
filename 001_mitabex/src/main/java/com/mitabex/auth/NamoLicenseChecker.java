/*
 * Decides whether the product may serve a request, and keeps the outcome, error code and message
 * in static fields shared by all callers. check calls init, which decodes the embedded license
 * once into a key/value map. It then takes one of three paths: a local expiry-date test for one
 * fixed serial, a query to a remote license server, or a local check of serial, host or client IP,
 * and dates. Failures go through setErrorInformation, whose code and message getCode and
 * getMessage return.
 */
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

public class NamoLicenseChecker {
	private static final String NLC_TYPE_NAMO = "N";	// 타입 - 제조사에서 관리하는 유형
	private static final String NLC_TYPE_INSIDE = "I";	// 타입 - 내부에서 관리하는 유형

	private static boolean NLC_AUTH_FLAG = false;		// 권한 확인 여부
	private static String  NLC_AUTH_CODE = "0000";		// 에러 코드
	private static String  NLC_AUTH_MESSAGE = "check ok";// 메시지
	private static boolean NLC_AUTHENTICATED = false;	// 확인 결과 여부
	
	/**
	 * Stays null until init runs; null is the sign that decoding has not happened yet.
	 */
	private static Map<String,String> NLC_LICENSE_INFO = null;	// 라이센스 Map
	private static boolean NLC_DEBUG = false;						// 디버그 모드 여부
	
	// 클라이언트 ip 확인 시 차례로 조회하는 헤더
	private static final String[] HEADERS_TO_TRY = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
			"HTTP_X_FORWARDED_FOR", "HTTP_X_FORWARDED", "HTTP_X_CLUSTER_CLIENT_IP", "HTTP_CLIENT_IP",
			"HTTP_FORWARDED_FOR", "HTTP_FORWARDED", "HTTP_VIA", "REMOTE_ADDR" };
	
	private static boolean isEmpty( String str ) {
		return str==null || "".equals(str);
	}
	

	private static void debug( String str ) {
		if ( NLC_DEBUG ) {
			System.out.println( "[NamoLicenseChecker] " + str );
		}
	}
	
	/**
	 * When str is non-empty, decodes AuthInfo.pbs_license, splits it on '|' into entries and
	 * splits each entry on '^' into key and value, so "A^1|B^2" gives {A=1, B=2}. Exceptions are
	 * swallowed, which leaves the map empty or partly filled.
	 */
	private static Map<String,String> parseLicenseStr( String str ) {
		Map<String,String> map = new HashMap<String,String>();

		if ( !isEmpty( str ) ) {
			try {
				String dec_str = NamoEncrypt.decrypt_str( AuthInfo.pbs_license );
				
				if ( !isEmpty( dec_str ) ) {
					String [] arr1 = dec_str.split( "\\|" );
					String [] arr2;
					
					for ( String s : arr1 ) {
						// String.split drops trailing empty strings, so "KEY^" gives one part and
						// "A^B^C" gives three; both are skipped.
						arr2 = s.split( "\\^" );
						
						if ( arr2!=null && arr2.length==2 ) {
							if ( arr2[1]==null ) arr2[1] = "";
							map.put( arr2[0], arr2[1] );
						}
					}
				}
			} 
			catch( Exception e ) {
			}
		}
		return map;
	}
	/**
	 * Replaces null arguments with "" in the caller's array, so a missing value prints as empty
	 * rather than as null.
	 */
	private static String formatNull( String fmt, Object... obj ) {
		for( int i=0; i<obj.length; i++ ) {
			if ( obj[i]==null ) {
				obj[i] = "";
			}
		}
		return String.format( fmt, obj );
	}
	
	// 구동전 값 초기화.
	private static void init() {
		if ( NLC_LICENSE_INFO==null ) {
			// An empty map is set before parsing, so init never runs twice, and lookups still get
			// null rather than failing if parsing throws.
			NLC_LICENSE_INFO = new HashMap<String,String>();
			
			debug( "init NamoLicenseChecker..." );
			debug( "licenseString : " + AuthInfo.pbs_license );
			
			try {
				if ( !isEmpty( AuthInfo.pbs_license ) ) {
					NLC_LICENSE_INFO = parseLicenseStr( AuthInfo.pbs_license );
				}
				if ( !isEmpty( AuthInfo.pbs_sw_no ) ) {
					NLC_LICENSE_INFO.put( "SW_NO", NamoEncrypt.decrypt_return( AuthInfo.pbs_sw_no ) );
				}
			} catch (Exception e) {
				setErrorInformation( "2011" );
			}
			
			debug( "-> NLC_LICENSE_INFO : " + NLC_LICENSE_INFO );
		}
	}
	
	
	/** 사용 가능 여부 체크 */
	public static boolean check( HttpServletRequest req ) {
		init();
		try {
			// Work is skipped only when a previous check finished and succeeded; a false result is
			// recomputed on every call.
			if ( !NLC_AUTH_FLAG || !NLC_AUTHENTICATED ) {
				String type = NamoEncrypt.decrypt_return( AuthInfo.pbs_type );
				
				debug( "check product license ..." );
				debug( "check type - " + type );
				
				if ( "l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr".equals( AuthInfo.pbs_serial_no ) ) {
					NLC_AUTHENTICATED = check_test();
				}
				else {
					// If the type is neither value, no path runs, NLC_AUTHENTICATED keeps its
					// earlier value and no error code is set.
					if(NLC_TYPE_NAMO.equals(type)) {	// 제조사에서 관리하는 유형
						NLC_AUTHENTICATED = check_namo(req);
					}
					else if(NLC_TYPE_INSIDE.equals(type)) {	 	// 내부에서 관리하는 유형
						NLC_AUTHENTICATED = check_inside(req);
					}
				}
				
				NLC_AUTH_FLAG = true;
			}
		} catch( Exception e ) {
			setErrorInformation( "2011" );
		}
		return NLC_AUTHENTICATED;
	}


	/** 에러 코드를 반환한다. */
	public static String getCode( ) {
		return NLC_AUTH_CODE;
	}
	
	
	/** 상세 정보를 반환한다. */
	public static String getMessage( ) {
		return NLC_AUTH_MESSAGE;
	}
	
	
	/** 원격 서버에서 라이센스 항목 정보를 반환한다. */
	private static String getRemoteLicenseInfo( HttpServletRequest req, String license ) {
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		StringBuffer sb = new StringBuffer();

		try {
			// request string
			String request_str = formatNull( "PRODUCT_KEY^%s|LICENSE^%s|SW_NO^%s|TIMESTAMP^%d",
					NLC_LICENSE_INFO.get("PRODUCT_KEY"),
					AuthInfo.pbs_license,
					NLC_LICENSE_INFO.get("SW_NO"),
					System.currentTimeMillis()/1000 
			);
			
			// Pairs are joined as KEY^value with '|' between them, null map values print empty,
			// and TIMESTAMP is in Unix seconds; the whole string is then encrypted.
			String enc_str = NamoEncrypt.encrypt( request_str );

			// server request
			URL url = new URL( "http://lcs.vendor.example/lcsapi/CMD202/format/json" );
			URLConnection conn = url.openConnection( );
			
			conn.setRequestProperty( "referer", req.getRequestURL().toString() );
			// The ciphertext is posted URL-encoded as the form field PDU; doOutput turns the HTTP
			// request into a POST.
			conn.setDoOutput( true );
			
			wr = new OutputStreamWriter( conn.getOutputStream( ) );
			wr.write( "PDU="+URLEncoder.encode( enc_str, "utf-8") );
			wr.flush( );
	
			rd = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );
			
			String line;
			while ( (line = rd.readLine()) != null ) {
				sb.append( line );
			}
			
			wr.close( );
			rd.close( );
		}
		catch( Exception e ) {
			e.printStackTrace( );
		} finally {
			if ( wr != null ) {
				try { wr.close(); } catch (Exception e) {}
			}
			if ( rd != null ) {
				try { rd.close(); } catch (Exception e) {}
			}
		}
		
		debug( "getRemoteLicenseInfo : input  - " + license );
		debug( "getRemoteLicenseInfo : return - " + sb.toString( ) );
		
		return sb.toString( );
	}
	
	
	/** 라이센스 정보를 Json String 데이터로부터 파싱한다. */
	private static Map<String,String> parseLicenseJSONResult( String rawdata ) {
		Map<String,String> map = new HashMap<String,String>();
	
		try {
			// Braces and quotes are removed and "\/" is unescaped, so {"SUCC":"x"} becomes SUCC:x,
			// which is then split on ',' and ':'. Values holding ',' or ':' are dropped, and each
			// kept value is decoded with decrypt_return.
			rawdata = rawdata.replaceAll( "\\{|\\}|\"", "" ).replaceAll( "\\\\/", "/" );
			
			String [] arr1 = rawdata.split( "," );
			String [] arr2;
			
			for ( String s: arr1 ) {
				if ( !isEmpty(s) ) {
					arr2 = s.split( ":" );
					
					if ( arr2 != null && arr2.length == 2 ) {
						map.put( arr2[0], NamoEncrypt.decrypt_return( arr2[1] ) );
					}
				}
			}
		}
		catch( Exception e ) {
			e.printStackTrace( );
		}
		
		debug( "parseLicenseJSONResult : result " + map );
		
		return map;
	}
	
	
	/** 에러 정보를 설정한다. */
	private static void setErrorInformation( String code ) {
		NLC_AUTH_CODE = code;
		
		// Codes missing from the table below, such as the "0013" set by check_inside, give for
		// example "ERROR : 0013 - UNKNOWN ERROR".
		String detail = "UNKNOWN ERROR";
		
		NLC_AUTH_MESSAGE  = "ERROR : " + NLC_AUTH_CODE + " - ";
		
		if ( "0001".equals( code ) ) detail = "INVALID_PARAMETER";
		if ( "0002".equals( code ) ) detail = "EXPIRED_REQUEST";
		if ( "0003".equals( code ) ) detail = "NOT_FOUND_PRODUCT_KEY";
		if ( "0004".equals( code ) ) detail = "UNACTIVE_PRODUCT_KEY";
		if ( "0006".equals( code ) ) detail = "INVALID_HOST";
		if ( "0009".equals( code ) ) detail = "MAX_UPDATE";
		if ( "0010".equals( code ) ) detail = "EXPIRED_PRODUCT_KEY";
		if ( "0012".equals( code ) ) detail = "INVALID_SW_NO";
		if ( "2011".equals( code ) ) detail = "INVALID_LICENSE";		
		if ( "9000".equals( code ) ) detail = "UNKNOWN";
		if ( "9001".equals( code ) ) detail = "EXPIRED_LICENSE";
		
		NLC_AUTH_MESSAGE += detail;
		
		System.err.println( NLC_AUTH_MESSAGE );
	}
	
	
	/** 
	 * 테스트 확인. 
	 * 만료일까지 유효함.
	 * */
	private static boolean check_test( )  {
		boolean flag = false;
		debug( "check_test : expiredate from file    - " + AuthInfo.pbs_expire_date );
	
		try {
			// Dots, dashes and spaces are removed so the date becomes yyyyMMdd digits, whose
			// numeric order matches calendar order; a non-numeric remainder makes parseInt throw
			// and yields code 2011.
			String edate = NamoEncrypt.decrypt_return( AuthInfo.pbs_expire_date ).replaceAll( "\\.", "" ).replaceAll( "-", "" ).replaceAll( " ", "" );
			
			debug( "check_test : expiredate from file(dec)-" + edate );

			if ( !edate.isEmpty( ) ) {
				int date_now = Integer.parseInt( new SimpleDateFormat("yyyyMMdd").format( new Date( ) ) );
				int date_expire = Integer.parseInt( edate );
		
				debug( "check_test : date_now    - " + date_now );
				debug( "check_test : date_expire - " + date_expire );
				
				if ( date_now <= date_expire ) {
					debug( "check_test : OK TO USE!!" );
					
					flag = true; // OK
				}
				else {
					debug( "check_test : EXPIRED!!" );
					setErrorInformation( "9001" );
				}
			}
			else {
				setErrorInformation( "2011" );
			}
		} catch (Exception e ) {
			setErrorInformation( "2011" );
		}
		
		return flag;
	}
	
	
	/** 
	 * 라이센스 서버에 사용 가능 여부 질의.
	 * 라이센스 서버에서 결과를 리턴받는다.
	 * */
	private static boolean check_namo( HttpServletRequest req ) {
		boolean flag = false;
		
		try {
			String requestStr = getRemoteLicenseInfo( req, AuthInfo.pbs_license );
			Map<String,String> map = parseLicenseJSONResult( requestStr );
			
			// A response without SUCC leaves the code null, which fails the check with the UNKNOWN
			// ERROR message.
			NLC_AUTH_CODE = map.get( "SUCC" );
			
			if ( !"0000".equals( NLC_AUTH_CODE ) ) {
				setErrorInformation( NLC_AUTH_CODE );
				
				// Thrown only to reach the catch below, which prints it; the method then returns
				// false.
				throw new NamoLicenseCheckerException( NLC_AUTH_CODE, NLC_AUTH_MESSAGE );
			}
			
			flag = true;
		}
		catch( Exception e ) {
			e.printStackTrace( );
		}
		
		return flag;
	}
	
	
	/** 
	 * 클라이언트 ip 주소 확인.
	 * */
	public static String getClientIpAddress( HttpServletRequest req ) {
		// Returns the first header that is non-empty and not "unknown", unchanged, so a
		// comma-separated forwarding list comes back whole.
		for( String h : HEADERS_TO_TRY ) {
			String ip = req.getHeader( h );
			
			if ( ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase( ip ) ) {
				return ip;
			}
		}

		return req.getRemoteAddr();
	}
	
	
	/** 
	 * 내부에서 관리하는 서비스 유형일 경우.
	 * */
	private static boolean check_inside( HttpServletRequest req )  {
		boolean flag = false;
		
		try {
			String serial = NamoEncrypt.decrypt_return( AuthInfo.pbs_serial_no );

			debug( "check_inside : serialNo from file    - " + serial );
			debug( "check_inside : serialNo from license - " + NLC_LICENSE_INFO.get("SERIAL_NO") );

			// The decoded serial must equal the SERIAL_NO entry of the decoded license, otherwise
			// code 0013 is set.
			if ( isEmpty(serial) || !serial.equals( NLC_LICENSE_INFO.get( "SERIAL_NO" ) ) ) {
				setErrorInformation( "0013" );
				
				throw new NamoLicenseCheckerException( NLC_AUTH_CODE, NLC_AUTH_MESSAGE );
			}
			
			String host = "";
			String referer = "";
			String remoteAddr = "";
			boolean checkedFlag = false;
			String domainReference = NLC_LICENSE_INFO.get( "DOMAIN" );
			
			if ( !isEmpty( domainReference ) ) {
				// DOMAIN holds '/'-separated entries, used both as host suffixes and as IP
				// prefixes.
				String [] arr = domainReference.split( "\\/" );
				
				referer = req.getHeader( "referer" );
				
				debug( "check domain : domain by referer - " + referer );
				debug( "check domain : domain by servername - " + req.getServerName() );

				if ( referer != null ) {
					Pattern regexp = Pattern.compile( "\\w+://([^/:]+)" );
					Matcher m = regexp.matcher( referer );
					
					if ( m.find( ) ) {
						host = m.group( 1 );
					}
	
					debug( "check domain : domain by request - " + host );
					
					for ( String s : arr ) {
						if ( s != null && host.endsWith( s ) ) {
							checkedFlag = true;
							break;
						}
					}
				}
				else {
					host = req.getServerName();
					
					for( String s : arr ) {
						if ( s != null && host.endsWith( s ) ) {
							checkedFlag = true;
							break;
						}
					}
				}
				
				if ( !checkedFlag ) {
					remoteAddr = getClientIpAddress( req );
					
					debug( "check ip : client ip addr by request - " + remoteAddr );
					
					for ( String s : arr ) {
						if ( s != null ) {
							if ( !s.endsWith( "." ) ) {
								s += ".";
							}
							if ( remoteAddr.startsWith( s ) ) {
								checkedFlag = true;
								break;
							}
						}
					}
				}
			}
			
			// checkedFlag is also false here when DOMAIN is empty, so an empty DOMAIN always fails
			// with 0006.
			if ( !checkedFlag ) {
				setErrorInformation( "0006" );
				
				throw new NamoLicenseCheckerException( NLC_AUTH_CODE, NLC_AUTH_MESSAGE );
			}
			
			long nDate = System.currentTimeMillis();
			SimpleDateFormat nSimpleDateFormat = new SimpleDateFormat( "yyyyMMdd" );
		
			// A missing ACTIVE_DATE makes parse throw, which the generic catch turns into false
			// with no error code set; a missing EXPIRE_DATE counts as 0.
			long nActiveDate = nSimpleDateFormat.parse( NLC_LICENSE_INFO.get( "ACTIVE_DATE" ) ).getTime();
			long nExpireDate = isEmpty( NLC_LICENSE_INFO.get( "EXPIRE_DATE" ) ) ? 0 : nSimpleDateFormat.parse( NLC_LICENSE_INFO.get( "EXPIRE_DATE" ) ).getTime();
			
			if (nDate < nActiveDate+nExpireDate) {		
				setErrorInformation( "0010" );
						
				throw new NamoLicenseCheckerException( NLC_AUTH_CODE, NLC_AUTH_MESSAGE );	
			}

			flag = true;
		}
		catch( NamoLicenseCheckerException e ) {
			e.printStackTrace( );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return flag;
	}
	
}

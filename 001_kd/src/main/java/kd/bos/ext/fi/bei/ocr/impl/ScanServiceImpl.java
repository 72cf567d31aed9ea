/*
 * Obtains an access token from a remote scan/imaging service and uses it to build links to
 * bank-receipt pages and images. getScanSystem goes through getPageUrl and getTokenRequestBody to
 * doPost, which gets a token and then reads the page URL from the service's reply. getImage and
 * getImgsysUrl are static, sign a request the same way, and build a view URL for one fileId. The
 * token and its fetch time sit in a shared distributed cache under fixed keys, so one cached token
 * serves every call until isTokenExpired reports it too old.
 */
package kd.bos.ext.fi.bei.ocr.impl;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.bei.ocr.api.ScanService;
import kd.bos.ext.fi.bei.scan.ScanResponse;
import kd.bos.ext.fi.bei.scan.ScanResponseData;
import kd.bos.ext.fi.bei.scan.ScanTokenRequest;
import kd.bos.ext.fi.bei.util.EBBizNCException;
import kd.bos.ext.fi.bei.util.ErrorCodeUtils;
import kd.bos.ext.fi.bei.util.TmcCacheHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ScanServiceImpl implements ScanService {
    private final static Log logger=LogFactory.getLog(ScanServiceImpl.class);
    /**
     * Holds the token under "imisys_token" and its fetch time in milliseconds under
     * "imisys_timeout". Being static, it is shared by all instances and by the static helpers.
     */
    private static DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
    /**
     * Token lifetime in whole hours, compared in isTokenExpired against elapsed whole hours.
     */
    private static final int TOKEN_TIMEOUT_MINUTES_HOUR = 2;

    @Override
    public String getScanSystem(String clientId, String clientSercet, String url, String phone) {
        // The result is the bank-receipt page URL from the service; any transport or service error
        // surfaces as EBBizNCException.
        return getPageUrl(clientId, clientSercet, url, phone);
    }

    /**
     * The same millisecond value goes into both the signature and the timestamp field, so the
     * receiver can recompute the MD5 from clientId, secret and timestamp.
     */
    private static String getTokenRequestBody(String clientId,String clientSercet,String phone){
        StringBuilder sb = new StringBuilder();
        long currentTimeMillis = System.currentTimeMillis();
        String timestamp = String.valueOf(currentTimeMillis);
        sb.append(clientId);
        sb.append(clientSercet);
        sb.append(timestamp);
        // The signature is the MD5 hex of the three parts joined with no separator, for example
        // "id" + "sec" + "123" gives the digest of "idsec123".
        String sign = DigestUtils.md5Hex(sb.toString());

        ScanTokenRequest request = new ScanTokenRequest();
        request.setClientId(clientId);
        request.setSign(sign);
        request.setTimestamp(currentTimeMillis);
        request.setFphoneNumber(phone);
        request.setLanguage("zh-CN");

        return JSON.toJSONString(request);
    }

    private String getPageUrl(String clientId,String clientSercet,String url,String phone){
        // A fresh signed body is built on every call, but getToken only sends it when no valid
        // cached token exists.
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        logger.info("ScanServiceImpl.getPageUrl jsonBody="+jsonBody);

        return doPost(url, jsonBody);
    }

    /**
     * Returns the response content stream of the image-view GET, or null when execute throws
     * IOException.
     */
    public static InputStream getImage(String clientId,String clientSercet,String url,String phone,String fileId){
        String imgsysUrl = getImgsysUrl(clientId, clientSercet, url, phone, fileId);
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet httpGet = new HttpGet(imgsysUrl);
        InputStream content = null;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            content = response.getEntity().getContent();
        } catch (IOException e) {
            logger.error(e);
        }
        return content;
    }
    /**
     * getToken and doPost append their paths directly to url, while this method inserts a '/'
     * before its path.
     */
    public static String getImgsysUrl(String clientId,String clientSercet,String url,String phone,String fileId){
        String jsonBody = getTokenRequestBody(clientId, clientSercet, phone);
        String token = getToken(url, jsonBody);
        String returnUrl=url+"/imgsys/bill/erp/bankReceipt/view?access_token="+token+"&fileId="+fileId;
        return  returnUrl;
    }

    /**
     * The body is used only for the token request; the page URL itself is fetched with a GET
     * carrying the token as a query parameter.
     */
    private String doPost(String url,String body){
        String pageUrl="";
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        String token = getToken(url, body);
        logger.info("ScanServiceImpl.doPost URL="+url+"imgsys/bill/erp/bankReceipt/bankReceiptPageUrl");
        HttpGet httpGet = new HttpGet(url+"imgsys/bill/erp/bankReceipt/bankReceiptPageUrl?access_token="+token);
        HttpResponse response;
        String responseDody;
        try {
            response = httpClient.execute(httpGet);
            logger.info("ScanServiceImpl.doPost response="+response);
            responseDody = EntityUtils.toString(response.getEntity());
            logger.info("ScanServiceImpl.doPost responseDody="+responseDody);
        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s", "ScanServiceImpl_0", "tmc-bei-business", e.getMessage())));
        }

        ScanResponse osResponse = JSON.parseObject(responseDody, ScanResponse.class);
        // "0000" is the success code; any other value aborts with the service's description in the
        // message.
        if(!"0000".equals(osResponse.getErrcode())){
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("跳转扫描系统失败：%s", "ScanServiceImpl_0", "tmc-bei-business", osResponse.getDescription())));
        }
        pageUrl = osResponse.getData().getBankReceiptPageUrl();
        return pageUrl;
    }
    //获取token
    private static String getToken(String url,String body){
        // A cached token is reused only while it is present and isTokenExpired returns false;
        // otherwise a new one is requested and both cache entries are overwritten.
        String token = (String)cache.get("imisys_token");
        if(token != null && !isTokenExpired()) {
            //未超时
            logger.info("请求影像系统获取token存在有效缓存");
            return token;
        }
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        String tokenUrl=url+"archivebase/scan/login/token";
        logger.info("请求影像系统获取token的url:"+tokenUrl);
        HttpPost httpPost = new HttpPost(tokenUrl);
        httpPost.addHeader("Content-Type", "application/json; charset=UTF-8");
        StringEntity se = new StringEntity(body,"UTF-8");
        se.setContentType("text/json");
        se.setContentEncoding(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
        httpPost.setEntity(se);
        String responseDody;
        try{
            logger.info("请求影像系统获取token的body:"+body);
            HttpResponse response = httpClient.execute(httpPost);
            responseDody = EntityUtils.toString(response.getEntity());
            logger.info("请求影像系统获取token已响应");
        } catch (Exception e) {
            logger.error(e);
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", ResManager.loadKDString("获取TOKEN失败", "ScanServiceImpl_1", "tmc-bei-business")));
        }

        ScanResponse result = JSON.parseObject(responseDody, ScanResponse.class);
        // Same success-code check as doPost; a non-"0000" code throws before the cache is touched,
        // so the old entries stay.
        if(!"0000".equals(result.getErrcode())){
            throw new EBBizNCException(ErrorCodeUtils.create("TOKEN", String.format(ResManager.loadKDString("获取TOKEN失败：%s", "ScanServiceImpl_3", "tmc-bei-business"), result.getDescription())));

        }
        ScanResponseData data = result.getData();
        String accessToken = data.getAccessToken();
        // Stored as a decimal millisecond string because isTokenExpired parses it back with
        // Long.parseLong.
        String timeStr = System.currentTimeMillis()+"";
        cache.put("imisys_timeout", timeStr);
        cache.put("imisys_token", accessToken);
        return accessToken;
    }

    /**
     * 判断token是否超时
     *
     */
    private static boolean isTokenExpired(){
        String timeStr = (String)cache.get("imisys_timeout");
        if(timeStr != null){
            try {
                long currTime = System.currentTimeMillis();
                long prevTime = Long.parseLong(timeStr);
                // Integer division truncates to whole hours, despite the variable name. For
                // example, 7,199,999 ms becomes 7199 s, then 119 min, then 1 hour, so the token is
                // not expired; 7,200,000 ms gives 2 hours, so it is expired.
                long minuteDiff = (currTime -  prevTime) / 1000 / 60 / 60;
                if(minuteDiff >= TOKEN_TIMEOUT_MINUTES_HOUR){
                    //超时
                    return true;
                }else{
                    //未超时
                    return false;
                }
            }catch(Exception ex){
                // An unparsable timestamp counts as expired, which forces a new token fetch.
                return true;
            }
        }else{
            // With no timestamp cached, the token is treated as expired, even if a token entry
            // exists.
            return true;
        }
    }
}

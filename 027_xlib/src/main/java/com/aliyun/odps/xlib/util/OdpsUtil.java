/*
 * Checks and compares ODPS connection settings and derives values from their account credentials.
 * checkOdps rejects a missing account, project or endpoint. compareOdps matches endpoint, project
 * and account class, then the credentials of Aliyun, Taobao and Domain accounts. CalcMD5 folds the
 * credential strings, endpoint and project into an XMessageDigest hex string, in a fixed order.
 * hasToken and parseAccessId report details that depend on the account kind.
 */
package com.aliyun.odps.xlib.util;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.account.DomainAccount;
import com.aliyun.odps.account.TaobaoAccount;

import java.util.ArrayList;
import java.util.List;

public class OdpsUtil {
    /**
     * Throws on a null client or account, and on a null or empty default project or endpoint; once
     * it passes, the getters that compareOdps and CalcMD5 read are all set.
     */
    public static void checkOdps(Odps odps) throws Exception{
	if(odps == null || odps.getAccount()==null){
	    throw new Exception("odps account is null");
	}
	if(null==odps.getDefaultProject() || odps.getDefaultProject().isEmpty()){
	    throw new Exception("odps default project is null");
	}
	if(null==odps.getEndpoint() || odps.getEndpoint().isEmpty()){
	    throw new Exception("odps end project is null");
	}
    }
    
    /**
     * Expects both objects to have a non-null endpoint, project and account. Checks stop at the
     * first mismatch, printing the two differing values to stdout and a message to stderr, and
     * then return false.
     */
    public static boolean compareOdps(Odps odps1,Odps odps2) throws Exception{
	if(odps1.getEndpoint().compareTo(odps2.getEndpoint())!=0){
	    System.out.println(""+odps1.getEndpoint()+"\t"+odps2.getEndpoint());
	    System.err.println("Endpoint is not match");
	    return false;
	}
	if(odps1.getDefaultProject().compareTo(odps2.getDefaultProject())!=0){
	    System.out.println(""+odps1.getDefaultProject()+"\t"+odps2.getDefaultProject());
	    System.err.println("Project is not match");
	    return false;
	}
	// Both accounts must be the same class, which the casts below rely on; a class other than the
	// three handled returns false even when both sides match.
	if(odps1.getAccount().getClass() !=odps2.getAccount().getClass()){
	    System.out.println(""+odps1.getAccount().getType()+"\t"+odps2.getAccount().getType());
	    System.err.println("account type is not match"); 
	    return false;
	}else if(odps1.getAccount() instanceof AliyunAccount){
	    AliyunAccount account1 = (AliyunAccount)odps1.getAccount();
	    AliyunAccount account2 = (AliyunAccount)odps2.getAccount();
	    if(account1.getAccessId().compareTo(account2.getAccessId())!=0
			    || account1.getAccessKey().compareTo(account2.getAccessKey())!=0){
		System.err.println("getAccessId or accessKey type is not match"); 
		return false;
	    }
	}else if(odps1.getAccount() instanceof TaobaoAccount){
	    TaobaoAccount account1 = (TaobaoAccount)odps1.getAccount();
	    TaobaoAccount account2 = (TaobaoAccount)odps2.getAccount();
	    // Taobao accounts compare tokens when both hold one, and access id plus key otherwise; a
	    // token on only one side is a mismatch.
	    if((account1.hasToken() !=account2.hasToken())){
		System.err.println("taobao token or aliyun count is not match"); 
		return false;
	    }
	    if(account1.hasToken()){
		if(account1.getToken().compareTo(account2.getToken())!=0){
		    System.err.println("getAccessId or accessKey type is not match"); 
		    return false;
		}
	    }else{
		if(account1.getAccessId().compareTo(account2.getAccessId())!=0
				|| account1.getAccessKey().compareTo(account2.getAccessKey())!=0){
		    System.err.println("getAccessId or accessKey type is not match"); 
		    return false;
		}
	    }
	}else if(odps1.getAccount() instanceof DomainAccount){
	    DomainAccount account1= (DomainAccount)odps1.getAccount();
	    DomainAccount account2 = (DomainAccount)odps2.getAccount();
	    if(account1.getAccessToken().compareTo(account2.getAccessToken())!=0){
		System.err.println("getAccessToken is not match"); 
		return false;
	    }
	}else{
	    return false;
	}
	return true;
    }
    
    /**
     * Credential strings go in first, then the endpoint, then the project; changing this order
     * changes the resulting digest for the same settings.
     */
    public static String CalcMD5(Odps odps){
	XMessageDigest xmd= new XMessageDigest();
	List<String> list = parseOdpsAccessInfo(odps);
	for(String info : list){
	    xmd.update(info);
	}
	xmd.update(odps.getEndpoint());
	xmd.update(odps.getDefaultProject());
	return xmd.digest2HexString();
    }

    public static boolean hasToken(Odps odps){
	// Domain accounts always count as token-based; for Taobao accounts the answer comes from their
	// own hasToken, and every other account type gives false.
	if(Account.AccountProvider.DOMAIN == odps.getAccount().getType()) {
	    return true;
	}else if(odps.getAccount() instanceof TaobaoAccount) {
	    return ((TaobaoAccount)odps.getAccount()).hasToken();
	} else {
	    return false;
	}
    }
    
    /**
     * Returns null when the account carries a token or is neither Aliyun nor Taobao, so callers
     * must handle a null result.
     */
    public static String parseAccessId(Odps odps){
	if(odps.getAccount() instanceof AliyunAccount){
	    AliyunAccount account = (AliyunAccount)odps.getAccount();
	    return account.getAccessId();
	} else if(odps.getAccount() instanceof TaobaoAccount){
	    TaobaoAccount account = (TaobaoAccount)odps.getAccount();
	    if(account.hasToken()){
		return null;
	    } else{
		return account.getAccessId();
	    }
	}else{
	    return null;
	}
    }
    
    /**
     * Collects credentials in the order CalcMD5 digests them: key before id for access-key
     * accounts, or the single token otherwise. An account of any other type yields null instead of
     * a list.
     */
    private static List<String> parseOdpsAccessInfo(Odps odps) {
	List<String> al=new ArrayList<String>();
	if(odps.getAccount() instanceof AliyunAccount){
	    AliyunAccount account = (AliyunAccount)odps.getAccount();
	    al.add(account.getAccessKey());
	    al.add(account.getAccessId());
	} else if(odps.getAccount() instanceof TaobaoAccount){
	    TaobaoAccount account = (TaobaoAccount)odps.getAccount();
	    if(account.hasToken()){
		al.add(account.getToken());
	    } else{
		al.add(account.getAccessKey());
		al.add(account.getAccessId());
	    }
	} else if(odps.getAccount() instanceof DomainAccount){
	    DomainAccount account = (DomainAccount)odps.getAccount();
	    al.add(account.getAccessToken());
	} else{
	    return null;
	}
	
	return al;
    }
}

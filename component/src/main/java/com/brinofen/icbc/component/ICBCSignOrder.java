/*
 * Signs a fixed sequence of order fields with a private key read from a file and stores the result
 * in the message body. execute joins MerId, MerURL, InterfaceType, OrderId, Amount, CurType,
 * HsmsgType and VerifyJoin in that order, reads the key and certificate files and signs the text
 * with ReturnValue.sign. It then writes the Base64 signature and the Base64 certificate into the
 * ETF fields named by DstFld and DstCertFld. It returns 0 on success and -1 on any file or signing
 * failure.
 */
package com.brinofen.icbc.component;

import cn.com.infosec.icbc.ReturnValue;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

/**
 * 交易签名
 *
 */
public class ICBCSignOrder {
       
	public int execute(HiATLParam gParam, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		
		Logger log = HiLog.getLogger(msg);
		
		HiETF root = msg.getETFBody();
        
		StringBuffer sb = new StringBuffer("");
		
        // The append order fixes the signed text, so reordering or adding a field changes the
        // signature; values are joined without delimiters, so "12" followed by "3" gives the same
        // text as "1" followed by "23".
        String merId = HiArgUtils.getStringNotNull(gParam, "MerId");
        
        sb.append(merId);
        
        String merURL = HiArgUtils.getStringNotNull(gParam, "MerURL");
        
        sb.append(merURL);
        
        String interfaceType = HiArgUtils.getStringNotNull(gParam, "InterfaceType");
        
        sb.append(interfaceType);
        
        String orderId = HiArgUtils.getStringNotNull(gParam, "OrderId");
        
        sb.append(orderId);
        
        String amount = HiArgUtils.getStringNotNull(gParam, "Amount");
        
        sb.append(amount);
        
        String curType = HiArgUtils.getStringNotNull(gParam, "CurType");
        
        sb.append(curType);
        
        String hsmsgType = HiArgUtils.getStringNotNull(gParam, "HsmsgType");
        
        sb.append(hsmsgType);
        
        String verifyJoin = HiArgUtils.getStringNotNull(gParam, "VerifyJoin");
        
        sb.append(verifyJoin);
		
        // The password, the file paths and the destination field names are not part of the signed
        // text.
        String password = HiArgUtils.getStringNotNull(gParam, "Password");
        
        String keyFile = HiArgUtils.getStringNotNull(gParam, "KeyFile");
        
        String certFile = HiArgUtils.getStringNotNull(gParam, "CertFile");
        
        String dstFld = HiArgUtils.getStringNotNull(gParam, "DstFld");
        
        String dstCertFld = HiArgUtils.getStringNotNull(gParam, "DstCertFld");
        
        String plainData = sb.toString();
        
        log.info("ICBC\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:" + plainData);
        
        byte bkey[];
        byte bcert[];
        try {
        	
            log.info("read keyFile......");
            
            FileInputStream in = new FileInputStream(keyFile);
            
            // Each buffer is sized from available() and filled by a single read call.
            bkey = new byte[in.available()];
            
            in.read(bkey);
            
            in.close();
            
            log.info("read certFile......");
            
            in = new FileInputStream(certFile);
            
            bcert = new byte[in.available()];
            
            in.read(bcert);
            
            in.close();
            
        } catch (FileNotFoundException e) {
        	
        	log.error(e.getMessage() + " not found:",e);
        	
            return -1;
        } catch(IOException e) {
        	
        	log.error("read cert failure:",e);
        	
            return -1;
        }
        
        // getBytes() uses the platform default charset, so the signed bytes for non-ASCII values
        // depend on the JVM's default encoding.
        byte bdata[] = plainData.getBytes();
        
        byte signBytes[] = null;
        
        char charPass[] = password.toCharArray();

        log.info("sign......");
        
        try {
            // Signs the whole data array with the raw key file bytes, unlocked by the Password
            // parameter.
            signBytes = ReturnValue.sign(bdata, bdata.length, bkey, charPass);
        } catch (InvalidKeyException e) {
        	
        	log.error("cert invailid:",e);
        	
            return -1;
        } catch(NoSuchProviderException e) {
			
			log.error("cert inavailable:",e);
        	
			return -1;
		} catch (NoSuchAlgorithmException e) {
			
        	log.error("NoSuchAlgorithm",e);
			
        	return -1;
		} catch (SignatureException e) {
			
			// A signature failure returns -1 without logging, unlike the other cases.
			return -1;
		}
        
        log.info("for base64......");
        
        // Both outputs are Base64 text so they can be stored as string field values; the
        // certificate is encoded from the raw file bytes.
        String envData = new String(ReturnValue.base64enc(signBytes));
        
        String certBase64 = new String(ReturnValue.base64enc(bcert));
        
        // The field names come from parameters, and root is the current message's ETF body, so the
        // signature and certificate are stored in that message.
        root.setChildValue(dstFld, envData);
        
        root.setChildValue(dstCertFld, certBase64);
        
        log.info("Sign success.");
        
		return 0;
		
	}
      
}

/*
 * Replaces the span from the first <rd> to the last </rd> in the current message body with a <zip>
 * element. That element holds the span, GZIP-compressed and Base64-encoded by HiZipAndBase, and
 * the rebuilt text becomes the new body.
 */
package com.brinofen.icbc.handler.trflqasfq;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;

/**
 * 
 * @classname: TranStrOfZip
*/
public class TranStrOfZip implements IHandler {

	public static Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	
	public void process(HiMessageContext ctx) throws HiException {
		
		log.info("............压缩zip开始...........");
		
		HiMessage msg=ctx.getCurrentMsg();
		byte[] datain=((HiByteBuffer)msg.getBody()).getBytes();
		String dataStr=new String(datain);
		
		log.debug("root:"+dataStr);
		int start = dataStr.indexOf("<rd>");
		int end = dataStr.lastIndexOf("</rd>");
		
		// Only the opening tag is checked; a body with no <rd> is left unchanged.
		if(start!=-1)
		{
			log.info("...........length...........:"+start+"end:"+end+5);
			
			String recstr=dataStr.substring(start, end+5);
			log.info("-------------:"+recstr);
			try {
				String zipbase="<zip>"+HiZipAndBase.ZipandBase64(recstr.getBytes())+"</zip>";
				String datastrsend=dataStr.substring(0, start)
						+zipbase
						+dataStr.substring(end+5);
				
				msg.setBody(new HiByteBuffer(datastrsend.getBytes()));
				log.debug(new String(((HiByteBuffer)msg.getBody()).getBytes()));
			} catch (IOException e) {
				// A compression failure is only logged: the body keeps its original content and
				// process returns normally.
				log.info("压缩报文失败");
				e.printStackTrace();
			}		
		}else
		{
			log.info("不存在 RD( 明细 ) 节点,不进行压缩处理");
		}
		
		
	}
}
